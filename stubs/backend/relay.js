// Stand-in for the PubNub network, as the Java SDK com.pubnub:pubnub:3.7.10 speaks it over HTTP:
// v2 subscribe (long-poll on timetokens), publish, time and presence leave/heartbeat. Each
// published message is relayed to the subscribers of its channel.
const http = require('http');

const PORT = Number(process.env.RELAY_PORT || 1338);
const HOLD_MS = 240000; // the SDK gives up on a subscribe after 310 s
const KEEP_MS = 600000;

let last = 0n;
const log = []; // { tt, ch, msg, at }
const waiting = new Set(); // { chans, since, key, res, timer }

// Timetokens are 1/10 microsecond counts since the epoch, strictly increasing.
function nextTimetoken() {
  const now = BigInt(Date.now()) * 10000n;
  last = now > last ? now : last + 1n;
  return last;
}

function send(res, body, status = 200) {
  res.writeHead(status, { 'Content-Type': 'text/javascript; charset="UTF-8"', 'Cache-Control': 'no-cache' });
  res.end(JSON.stringify(body));
}

function pending(w) {
  return log.filter((e) => e.tt > w.since && w.chans.includes(e.ch));
}

function deliver(w, msgs, tt) {
  if (!waiting.delete(w)) return;
  clearTimeout(w.timer);
  send(w.res, {
    t: { t: String(tt), r: 1 },
    m: msgs.map((e) => ({ a: '1', f: 0, p: { t: String(e.tt), r: 1 }, k: w.key, c: e.ch, d: e.msg, b: e.ch })),
  });
}

function subscribe(res, key, channels, query) {
  const chans = channels.split(',').filter((c) => c && !c.endsWith('-pnpres'));
  let since;
  try { since = BigInt(query.get('tt') || '0'); } catch (e) { since = 0n; }
  if (since === 0n) return send(res, { t: { t: String(nextTimetoken()), r: 1 }, m: [] });
  const w = { chans, since, key, res, timer: null };
  const msgs = pending(w);
  waiting.add(w);
  if (msgs.length) return deliver(w, msgs, msgs[msgs.length - 1].tt);
  w.timer = setTimeout(() => deliver(w, [], since), HOLD_MS);
  res.on('close', () => { waiting.delete(w); clearTimeout(w.timer); });
}

function publish(res, channel, raw) {
  let msg;
  try { msg = JSON.parse(raw); } catch (e) { msg = raw; }
  const e = { tt: nextTimetoken(), ch: channel, msg, at: Date.now() };
  log.push(e);
  while (log.length && log[0].at < Date.now() - KEEP_MS) log.shift();
  console.log(`publish ${channel} ${JSON.stringify(msg)}`);
  send(res, [1, 'Sent', String(e.tt)]);
  for (const w of [...waiting]) {
    if (w.chans.includes(channel)) deliver(w, pending(w), e.tt);
  }
}

http.createServer((req, res) => {
  const url = new URL(req.url, 'http://relay');
  // Any path prefix (an origin holding a path) is skipped up to the first operation segment.
  const raw = url.pathname.split('/').filter(Boolean);
  const i = raw.findIndex((s) => ['subscribe', 'publish', 'time', 'presence'].includes(s));
  if (i < 0) return send(res, [0, 'Not found'], 404);
  const [op, ...rest] = raw.slice(i);
  const dec = (s) => decodeURIComponent(s || '');
  if (op === 'subscribe') return subscribe(res, dec(rest[0]), dec(rest[1]), url.searchParams);
  if (op === 'publish') return publish(res, dec(rest[3]), dec(rest.slice(5).join('/')));
  if (op === 'time') return send(res, [String(nextTimetoken())]);
  const action = rest.includes('leave') ? { action: 'leave' } : {};
  return send(res, { status: 200, message: 'OK', ...action, service: 'Presence' });
}).listen(PORT, '127.0.0.1', () => console.log(`relay on 127.0.0.1:${PORT}`));
