// The AI panel of the direct session: an endpoint of the user's own (OpenAI-style chat
// completions), asked through the Bridge, with the plans kept for this computer and its schedules.
(function () {
  'use strict';
  const D = window.aidesk;
  const t = (key, ...args) => (window.aideskText ? window.aideskText(key, ...args) : key);
  const node = (tag, props, ...kids) => {
    const e = Object.assign(document.createElement(tag), props || {});
    e.append(...kids);
    return e;
  };
  const uid = (prefix) => prefix + '-' + Date.now().toString(36) + '-' + Math.random().toString(36).slice(2, 10);
  let panel = null, asking = null, config = {};

  function pad(n) { return String(n).padStart(2, '0'); }

  function open() {
    if (panel) { panel.hidden = false; return; }
    config = D.aiConfig();
    const base = node('input', { id: 'aiBase', type: 'url', placeholder: 'https://…/v1', value: config.baseUrl || '' });
    const model = node('input', { id: 'aiModel', value: config.model || '' });
    const format = node('select', { id: 'aiFormat' }, node('option', { value: 'openai', textContent: t('aiFormatOpenai') }));
    const key = node('input', { id: 'aiKey', type: 'password', autocomplete: 'off', disabled: !config.canKey,
      placeholder: config.hasKey ? t('aiKeyKept') : '' });
    const note = node('p', { id: 'aiNote', className: 'muted', textContent: config.canKey ? '' : t('aiKeyUnavailable') });
    const save = node('button', { id: 'aiSave', textContent: t('aiSave') });
    const forget = node('button', { id: 'aiForget', textContent: t('aiForgetKey') });
    save.onclick = () => store(key.value ? key.value : undefined);
    forget.onclick = () => store('');
    function store(secret) {
      const b = base.value.trim().replace(/\/+$/, '');
      if (!/^https:\/\/[^/\s]+/.test(b)) { note.textContent = t('aiNeedHttps'); return; }
      const c = { mode: 'key', format: format.value, baseUrl: b, model: model.value.trim(), allow: b };
      if (secret !== undefined) c.key = secret;
      const ok = D.aiSave(c);
      config = D.aiConfig();
      key.value = '';
      key.placeholder = config.hasKey ? t('aiKeyKept') : '';
      note.textContent = ok ? t('aiSaved') : t('aiSaveFailed');
    }

    const prompt = node('textarea', { id: 'aiPrompt', rows: 3, placeholder: t('aiPrompt') });
    const send = node('button', { id: 'aiSend', textContent: t('aiSend') });
    const stop = node('button', { id: 'aiStop', textContent: t('aiStop'), hidden: true });
    const mic = node('button', { id: 'aiMic', textContent: t('aiMic'), hidden: !D.voiceAvailable() });
    const reply = node('p', { id: 'aiReply' });
    send.onclick = () => ask(prompt.value.trim());
    stop.onclick = () => { if (asking) D.aiAbort(asking); };
    mic.onclick = async () => {
      mic.disabled = true;
      const heard = await D.voice(document.documentElement.lang || 'en');
      mic.disabled = false;
      if (heard) prompt.value = (prompt.value ? prompt.value + ' ' : '') + heard;
    };

    const plans = node('div', { id: 'aiPlans' });
    const clear = node('button', { id: 'aiClear', textContent: t('aiClearPlans') });
    clear.onclick = () => { D.aiTasksSave([]); drawPlans(); };

    const text = node('input', { id: 'aiSchedText', placeholder: t('aiSchedText') });
    const repeat = node('select', { id: 'aiRepeat' }, ...['once', 'daily', 'every'].map((r) =>
      node('option', { value: r, textContent: t('aiRepeat_' + r) })));
    const now = new Date();
    const at = node('input', { id: 'aiAt', type: 'time', value: pad(now.getHours()) + ':' + pad(now.getMinutes()) });
    const minutes = node('input', { id: 'aiMinutes', type: 'number', min: 5, max: 1440, value: 60, hidden: true });
    repeat.onchange = () => { at.hidden = repeat.value === 'every'; minutes.hidden = !at.hidden; };
    const add = node('button', { id: 'aiAdd', textContent: t('aiAdd') });
    const scheds = node('div', { id: 'aiScheds' });
    add.onclick = () => {
      if (!text.value.trim()) return;
      const list = D.aiScheds();
      list.push({ id: uid('s'), text: text.value.trim(), repeat: repeat.value, at: at.value,
        minutes: Number(minutes.value) || 60 });
      D.aiSchedsSave(list);
      text.value = '';
      drawScheds();
    };
    const close = node('button', { id: 'aiClose', textContent: t('close') });
    close.onclick = () => { panel.hidden = true; };

    panel = node('div', { id: 'aiPanel', className: 'sheet' }, node('div', { className: 'card' },
      node('h2', { textContent: t('aiTitle') }),
      node('label', {}, t('aiBase'), base), node('label', {}, t('aiModel'), model),
      node('label', {}, t('aiFormat'), format), node('label', {}, t('aiKey'), key), note,
      node('div', { className: 'row' }, save, forget),
      node('h3', { textContent: t('aiAsk') }), prompt, node('div', { className: 'row' }, send, stop, mic), reply,
      node('h3', { textContent: t('aiPlans') }), plans, clear,
      node('h3', { textContent: t('aiSchedules') }), text, node('div', { className: 'row' }, repeat, at, minutes, add),
      scheds, close));
    document.body.appendChild(panel);
    drawPlans();
    drawScheds();
  }

  /** Sends one ask to the endpoint; the key goes in as the Bridge's marker, never through the page. */
  async function ask(prompt) {
    if (!prompt || asking || !panel) return;
    const $ = (id) => document.getElementById(id);
    const id = uid('a');
    asking = id;
    $('aiSend').disabled = true;
    $('aiStop').hidden = false;
    $('aiReply').textContent = t('aiThinking');
    const body = JSON.stringify({ model: config.model, messages: [{ role: 'user', content: prompt }] });
    const r = await D.aiFetch(id, config.baseUrl + '/chat/completions',
      { 'Authorization': 'Bearer @@AIDESK_KEY@@', 'Content-Type': 'application/json' }, body);
    asking = null;
    $('aiSend').disabled = false;
    $('aiStop').hidden = true;
    let answer = null, shown;
    if (r.status === -2) shown = t('aiStopped');
    else if (r.status < 0) shown = t('aiFailed', r.text);
    else {
      let doc = null;
      try { doc = JSON.parse(r.text); } catch (e) { /* shown as it came */ }
      if (r.status >= 400) shown = t('aiHttp', r.status, (doc && doc.error && doc.error.message) || r.text);
      else {
        answer = doc && doc.choices && doc.choices[0] && doc.choices[0].message ? doc.choices[0].message.content : r.text;
        shown = answer;
      }
    }
    $('aiReply').textContent = shown;
    if (answer !== null) {
      const plans = D.aiTasks();
      plans.unshift({ id: id, ask: prompt, answer: answer, at: Date.now() });
      while (plans.length > 1 && JSON.stringify(plans).length > 400000) plans.pop();
      D.aiTasksSave(plans);
      drawPlans();
    }
  }

  function drawPlans() {
    const box = document.getElementById('aiPlans');
    if (!box) return;
    box.replaceChildren(...D.aiTasks().map((p) => {
      const del = node('button', { textContent: t('aiDelete') });
      del.onclick = () => { D.aiTasksSave(D.aiTasks().filter((q) => q.id !== p.id)); drawPlans(); };
      return node('div', { className: 'plan' }, node('b', { textContent: p.ask }), node('p', { textContent: p.answer }), del);
    }));
  }

  function drawScheds() {
    const box = document.getElementById('aiScheds');
    if (!box) return;
    box.replaceChildren(...D.aiScheds().map((s) => {
      const del = node('button', { textContent: t('aiDelete') });
      del.onclick = () => { D.aiSchedsSave(D.aiScheds().filter((q) => q.id !== s.id)); drawScheds(); };
      const when = s.repeat === 'every' ? t('aiEvery', s.minutes) : t('aiRepeat_' + s.repeat) + ' ' + s.at;
      return node('div', { className: 'sched' }, node('span', { textContent: s.text + ' · ' + when }), del);
    }));
  }

  // Due schedules run as asks while this session is open: at their time once or daily, or every N
  // minutes from when the session opened.
  const ran = {};
  const opened = Date.now();
  setInterval(() => {
    const now = new Date(), hm = pad(now.getHours()) + ':' + pad(now.getMinutes()), day = now.toDateString();
    for (const s of D.aiScheds()) {
      const last = ran[s.id] || 0;
      const due = s.repeat === 'every' ? Date.now() - Math.max(last, opened) >= s.minutes * 60000
        : s.at === hm && new Date(last).toDateString() !== day;
      if (!due || asking) continue;
      ran[s.id] = Date.now();
      if (s.repeat === 'once') D.aiSchedsSave(D.aiScheds().filter((q) => q.id !== s.id));
      open();
      ask(s.text);
      drawScheds();
      break;
    }
  }, 10000);

  document.addEventListener('DOMContentLoaded', () => {
    const button = document.getElementById('ai');
    if (button) button.onclick = open;
  });
})();
