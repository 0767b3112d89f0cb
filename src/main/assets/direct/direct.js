// The direct session's viewer: sign in to the remote computer through the local RdpProxy with the
// RDP client of iron-remote-desktop, show the meter while connected, and the session's controls.
import './vendor/iron-remote-desktop.js';
import { Backend, init as initRdp, RdpFileTransferProvider } from './vendor/iron-remote-desktop-rdp.js';

const D = window.aidesk;
const info = D.init();
const S = info.strings || {};
const t = (key, ...args) => (S[key] || key).replace(/\{(\d)\}/g, (_, i) => (args[i] === undefined ? '' : args[i]));
const $ = (id) => document.getElementById(id);
window.aideskText = t;

document.documentElement.lang = info.lang || 'en';
document.querySelectorAll('[data-t]').forEach((e) => { e.textContent = t(e.dataset.t); });
$('name').textContent = info.name || '';
$('address').textContent = info.address || '';

const saved = D.saved();
if (saved.login) {
  $('user').value = saved.login.user;
  $('pass').value = saved.login.password;
  $('remember').checked = true;
}
$('remember').disabled = !saved.available;
$('keep').hidden = saved.available;

const rdpReady = initRdp('INFO');   // the client's wasm loads while the user types
let el = null, ui = null, files = null, meter = null, last = null, samples = [], live = false;

function toast(text) {
  $('toast').textContent = text;
  $('toast').hidden = !text;
}

function sheet(nodes) {
  $('sheetBody').replaceChildren(...nodes);
  $('sheet').hidden = false;
}
$('sheetClose').onclick = () => { $('sheet').hidden = true; };

function line(text, cls) {
  const p = document.createElement('p');
  p.textContent = text;
  if (cls) p.className = cls;
  return p;
}

/** The viewer element, made once the client is loaded; its user interaction comes with "ready". */
function viewer() {
  el = document.createElement('iron-remote-desktop');
  el.module = Backend;
  el.setAttribute('scale', 'fit');
  el.setAttribute('flexcenter', 'true');
  const ready = new Promise((done) => el.addEventListener('ready', (ev) => done(ev.detail.irgUserInteraction), { once: true }));
  $('screen').appendChild(el);
  return ready;
}
// Made ahead of the first Connect, so the element has set up its clipboard (which the files
// to the remote computer travel on) before a session is built.
const uiReady = rdpReady.then(viewer);

/** The message for a failed connection: the proxy's reason first, then the client's error. */
function failure(error) {
  const reason = D.reason();
  const code = reason.split('|')[0];
  const detail = reason.includes('|') ? reason.slice(reason.indexOf('|') + 1) : '';
  if (code && S['reason_' + code]) return t('reason_' + code) + (detail ? '\n' + detail : '');
  const kind = error && typeof error.kind === 'function' ? error.kind() : -1;
  if (kind === 1 || kind === 2 || kind === 3) return t('errLogin');
  const text = error && typeof error.backtrace === 'function' ? error.backtrace() : String(error || '');
  return t('errGeneral') + (text ? '\n' + text.split('\n')[0] : '');
}

function showLogin(message) {
  $('screen').hidden = true;
  $('login').hidden = false;
  $('connect').disabled = false;
  $('connect').textContent = t(message ? 'retry' : 'connect');
  $('error').textContent = message || '';
  $('kbd').hidden = $('files').hidden = true;
}

async function connect(event) {
  event.preventDefault();
  const user = $('user').value.trim(), password = $('pass').value;
  $('connect').disabled = true;
  $('connect').textContent = t('connecting');
  $('error').textContent = '';
  const ticket = D.ticket();
  if (!ticket) { showLogin(t('errTicket')); return; }
  try {
    ui = await uiReady;
    files = ui.enableFileTransfer(new RdpFileTransferProvider());
    watchFiles(files);
    const config = ui.configBuilder().withUsername(user).withPassword(password)
      .withDestination(ticket.destination).withProxyAddress(ticket.proxy).withAuthToken(ticket.token)
      .withDesktopSize({ width: 1280, height: 800 }).build();
    startMeter();
    const session = await ui.connect(config);
    live = true;
    $('screen').hidden = false;
    ui.setVisibility(true);
    D.remember($('remember').checked ? { user: user, password: password } : null);
    $('login').hidden = true;
    $('kbd').hidden = $('files').hidden = false;
    session.run().then((end) => ended(end.reason()), (error) => ended(failure(error)));
  } catch (error) {
    stopMeter();
    showLogin(failure(error));
  }
}
$('login').addEventListener('submit', connect);

function ended(reason) {
  live = false;
  stopMeter();
  ui.setVisibility(false);
  showLogin(t('ended') + (reason ? '\n' + reason : ''));
}

// ---- meter: bytes each second and the round trip, kept for the network report

function rate(bytes) {
  return bytes >= 1048576 ? (bytes / 1048576).toFixed(1) + ' MB/s'
    : bytes >= 1024 ? (bytes / 1024).toFixed(0) + ' KB/s' : bytes + ' B/s';
}

function startMeter() {
  stopMeter();
  last = null;
  meter = setInterval(() => {
    const s = D.stats();
    if (!s) return;
    if (last) {
      const down = s.down - last.down, up = s.up - last.up;
      $('meter').textContent = t('meter', rate(down), rate(up), s.rtt === null ? '–' : s.rtt + ' ms');
      if (samples.length < 1500) samples.push({ t: Date.now(), down: down, up: up, rtt: s.rtt });
    }
    last = s;
  }, 1000);
}

function stopMeter() {
  if (meter) clearInterval(meter);
  meter = null;
  $('meter').textContent = '';
  if (samples.length) D.netReport(samples);
  samples = [];
}

// ---- keyboard: a hidden field in the viewer raises the soft keyboard; what is typed is sent

const typing = document.createElement('textarea');
typing.style.cssText = 'position:absolute;left:0;top:0;width:1px;height:1px;opacity:0;border:0;padding:0';
typing.setAttribute('autocapitalize', 'off');
typing.setAttribute('autocomplete', 'off');
function key(type, k, code) {
  window.dispatchEvent(new KeyboardEvent(type, { key: k, code: code || '', bubbles: true }));
}
// Typed characters go as the keys of a US keyboard where there is one (some hosts take no
// Unicode input, e.g. a login screen), as Unicode otherwise.
const PLAIN = "`1234567890-=[]\\;',./", SHIFTED = '~!@#$%^&*()_+{}|:"<>?';
const CODES = ['Backquote', 'Digit1', 'Digit2', 'Digit3', 'Digit4', 'Digit5', 'Digit6', 'Digit7', 'Digit8',
  'Digit9', 'Digit0', 'Minus', 'Equal', 'BracketLeft', 'BracketRight', 'Backslash', 'Semicolon', 'Quote',
  'Comma', 'Period', 'Slash'];
const NAMED = { '\n': 'Enter', '\b': 'Backspace', ' ': 'Space' };
function press(ch) {
  const code = NAMED[ch] || (/^[a-z]$/i.test(ch) ? 'Key' + ch.toUpperCase()
    : CODES[PLAIN.indexOf(ch)] || CODES[SHIFTED.indexOf(ch)] || '');
  const name = ch === '\n' || ch === '\b' ? NAMED[ch] : ch;
  const shift = code && (/[A-Z]/.test(ch) || SHIFTED.includes(ch));
  if (shift) key('keydown', 'Shift', 'ShiftLeft');
  key('keydown', name, code);
  key('keyup', name, code);
  if (shift) key('keyup', 'Shift', 'ShiftLeft');
}
// A soft keyboard's own key events name no key; its text arrives as input instead.
window.addEventListener('keydown', (e) => { if (e.keyCode === 229 || e.isComposing) e.stopImmediatePropagation(); }, true);
typing.addEventListener('input', (e) => {
  if (e.inputType === 'deleteContentBackward') press('\b');
  if (e.inputType === 'insertLineBreak') press('\n');
  for (const ch of e.data || '') press(ch);
  typing.value = '';
});
$('kbd').onclick = () => {
  if (!el || !el.shadowRoot) return;
  if (typing.parentNode !== el.shadowRoot) el.shadowRoot.appendChild(typing);
  typing.focus();
};

// ---- files to the remote computer: offered through its clipboard, pasted there

function watchFiles(provider) {
  provider.on('upload-progress', (p) => toast(t('filesSending', p.fileName, Math.round(p.percentage))));
  provider.on('upload-complete', (file) => toast(t('filesReady', file.name)));
  provider.on('error', (e) => toast(t('filesError', e.fileName || '', e.message)));
}
$('files').onclick = () => $('picker').click();
$('picker').addEventListener('change', () => {
  const chosen = Array.from($('picker').files || []);
  $('picker').value = '';
  if (!chosen.length || !files) return;
  toast(t('filesOffered', chosen.length));
  const names = chosen.map((f) => f.name).join(', ');
  try {
    files.uploadFiles(chosen).completion.catch((e) => toast(t('filesError', names, String(e))));
  } catch (e) {
    toast(t('filesError', names, String(e)));
  }
});

// ---- the bar

$('info').onclick = () => {
  const where = D.geo();
  const place = !where ? t('geoUnknown') : where.kind === 'private' ? t('geoLan')
    : [where.city, where.country].filter(Boolean).join(', ');
  sheet([line(info.name || '', 'title'), line(info.address || '', 'muted'),
    line(t('where', place)), line(t('version', info.version || ''), 'muted')]);
};
$('home').onclick = () => D.home();
$('disconnect').onclick = () => {
  if (live && ui) ui.shutdown();
  D.back();
};

showLogin('');
