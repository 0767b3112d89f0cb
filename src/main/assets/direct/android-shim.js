// The page's thin layer over window.AndroidDirect: JSON in and out, and the two callbacks the
// activity calls (window.__aideskAiDone for AI replies, window.__aideskVoice for dictation).
(function () {
  'use strict';
  const A = window.AndroidDirect;
  const json = (text, fallback) => {
    try { return text ? JSON.parse(text) : fallback; } catch (e) { return fallback; }
  };
  const replies = new Map();
  const voices = [];
  window.__aideskAiDone = (id, status, text) => {
    const done = replies.get(id);
    replies.delete(id);
    if (done) done({ status: status, text: text });
  };
  window.__aideskVoice = (text) => {
    const done = voices.shift();
    if (done) done(text);
  };
  window.aidesk = {
    init: () => json(A.init(), {}),
    ticket: () => json(A.ticket(), null),
    saved: () => json(A.saved(), { available: false, login: null }),
    remember: (login) => A.remember(login ? JSON.stringify(login) : ''),
    reason: () => A.reason() || '',
    stats: () => json(A.stats(), null),
    geo: () => json(A.geo(), null),
    netReport: (rows) => A.netReport(JSON.stringify(rows)),
    back: () => A.back(),
    home: () => A.home(true),
    aiConfig: () => json(A.aiConfig(), {}),
    aiSave: (config) => A.aiSave(JSON.stringify(config)),
    aiFetch: (id, url, headers, body) => new Promise((done) => {
      replies.set(id, done);
      A.aiFetch(id, url, JSON.stringify(headers), body);
    }),
    aiAbort: (id) => A.aiAbort(id),
    aiScheds: () => json(A.aiScheds(), []),
    aiSchedsSave: (list) => A.aiSchedsSave(JSON.stringify(list)),
    aiTasks: () => json(A.aiTasks(), []),
    aiTasksSave: (list) => A.aiTasksSave(JSON.stringify(list)),
    voiceAvailable: () => A.voiceAvailable(),
    voice: (lang) => new Promise((done) => {
      voices.push(done);
      A.voice(lang);
    }),
  };
})();
