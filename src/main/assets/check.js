// Injected by CheckService into the Egypt Post Track-And-Trace page, with the ID token and the
// shipment rows (a JSON array of {wb: barcode, status: last saved status}) in place of its two
// placeholders. For each row it asks the site, from the page's origin and with its cookies:
//   GET /api/TrackAndTrace?barcode=<wb>  ->  {"events": [{"date": "...", "text": "..."}, ...]}
// events run oldest to newest, so the last one's text is the shipment's status now. Rows looked up
// count in ok and are written back to Firestore; failed ones count in bad and leave their message
// in err. The result goes to window.__chkRes as JSON {at: "HH:MM", ok, bad, err, first}.
(async () => {
  const token = "__TOKEN__", rows = __ROWS__;
  let ok = 0, bad = 0, err = '', first = null;
  try {
    for (const r of rows) {
      try {
        const res = await fetch('/api/TrackAndTrace?barcode=' + encodeURIComponent(r.wb), {credentials: 'include'});
        if (!res.ok) throw new Error('كود ' + res.status + ' للشحنة ' + r.wb);
        const ev = (await res.json()).events || [];
        if (!ev.length) throw new Error('مفيش حركة للشحنة ' + r.wb);
        const after = String(ev[ev.length - 1].text);
        if (!first) first = {wb: r.wb, before: r.status || '', after};
        r.status = after; ok++;
      } catch (e) { bad++; err = String(e.message || e); }
    }
    if (ok > 0) { // رجّع الحالات الجديدة لنفس المستند
      const w = await fetch('https://firestore.googleapis.com/v1/projects/YOUR_PROJECT_ID/databases/(default)/documents/ship/shipments.v1?updateMask.fieldPaths=v', {
        method: 'PATCH', headers: {'Authorization': 'Bearer ' + token, 'Content-Type': 'application/json'},
        body: JSON.stringify({fields: {v: {stringValue: JSON.stringify(rows)}}})});
      if (!w.ok) err = 'مقدرتش أحفظ الحالات: كود ' + w.status;
    }
  } catch (e) { ok = 0; err = String(e.message || e); }
  const d = new Date(), two = n => String(n).padStart(2, '0');
  window.__chkRes = JSON.stringify({at: two(d.getHours()) + ':' + two(d.getMinutes()), ok, bad, err, first});
})();
