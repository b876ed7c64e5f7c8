// check.js with its placeholders filled, a plain window and a fake fetch: one lookup fails, the
// other updates its row, which is written back once.
const test = require('node:test'), assert = require('node:assert'), fs = require('fs');

test('check.js counts both rows and writes back the one it read', async () => {
  const rows = [{wb: 'EA1', status: 'في الطريق'}, {wb: 'EA2', status: 'x'}], calls = [], window = {};
  const fetch = async (url, o) => {
    calls.push({url, o});
    if (url.includes('barcode=EA1')) return {ok: true, json: async () => ({events: [{text: 'في الطريق'}, {text: 'اتسلمت'}]})};
    return {ok: !url.includes('barcode='), status: url.includes('barcode=') ? 500 : 200};
  };
  const js = fs.readFileSync(__dirname + '/../../main/assets/check.js', 'utf8').replace('__TOKEN__', 'tok1').replace('__ROWS__', JSON.stringify(rows));
  new Function('window', 'fetch', js)(window, fetch);
  while (!window.__chkRes) await new Promise(r => setTimeout(r, 5));
  const res = JSON.parse(window.__chkRes);
  assert.deepStrictEqual([res.ok, res.bad, res.first], [1, 1, {wb: 'EA1', before: 'في الطريق', after: 'اتسلمت'}]);
  assert.match(res.err, /500/); assert.match(res.at, /^\d\d:\d\d$/);
  const w = calls.filter(c => c.o.method === 'PATCH');
  assert.strictEqual(w.length, 1);
  assert.strictEqual(w[0].o.headers.Authorization, 'Bearer tok1');
  assert.deepStrictEqual(JSON.parse(JSON.parse(w[0].o.body).fields.v.stringValue), [{wb: 'EA1', status: 'اتسلمت'}, {wb: 'EA2', status: 'x'}]);
});
