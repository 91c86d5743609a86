// Shared by reader.html and ilOi.html: follows a channel by long-polling getbytes and shows the
// transcriber's text, reading its codes as the server's Transcriber parses them.
(function () {
  var q = {};
  location.search.substring(1).split('&').forEach(function (p) {
    var i = p.indexOf('=');
    if (i > 0) q[p.substring(0, i)] = decodeURIComponent(p.substring(i + 1).replace(/\+/g, ' '));
  });
  var path = location.pathname.split('/');
  var c = q.c, playback = q.playback;
  if (path[path.length - 2] == 'kaplan' && /^[0-9]/.test(path[path.length - 1])) {
    c = 'demolink';
    playback = '1';
  } else if (!c) {
    c = path[path.length - 1];
  }
  var pos = '', sid = 0, rid = Math.random().toString(36).substring(2, 12);
  var cls = q.nocls != '1';
  var state = 0; // 0 text, 1 quoted byte, 2-3 style bytes, 4-5 position number
  var text = document.getElementById('text'), status = document.getElementById('status');

  function show(s) {
    var out = '';
    for (var i = 0; i < s.length; i++) {
      var b = s.charCodeAt(i);
      if (state == 1) { out += s.charAt(i); state = 0; }
      else if (state == 2) state = (b & 0x80) ? 3 : 0;
      else if (state == 3) state = 0;
      else if (state == 4) { if (b & 0x80) state = 5; }
      else if (state == 5) { if (b & 0x80) state = 0; }
      else if (b == 0xF9) { if (cls) { text.textContent = ''; out = ''; } }
      else if (b == 0xFA) state = 2;
      else if (b == 0xFB) state = 1;
      else if (b == 0xFF) state = 4;
      else if (b < 0xF8) out += s.charAt(i);
    }
    text.appendChild(document.createTextNode(out.replace(/\r/g, '')));
    window.scrollTo(0, document.body.scrollHeight);
  }

  function poll() {
    var url = 'getbytes?c=' + encodeURIComponent(c) + '&pos=' + encodeURIComponent(pos) + '&sid=' + sid + '&rid=' + rid;
    if (playback) url += '&playback=' + playback;
    if (q.secret) url += '&secret=' + q.secret;
    if (q.nocls) url += '&nocls=' + q.nocls;
    fetch(url, { cache: 'no-store' }).then(function (r) {
      if (r.status == 404) { status.textContent = 'The captions have ended.'; return null; }
      return r.text();
    }).then(function (body) {
      if (body == null) return;
      var a = body.indexOf('\r\n'), b = body.indexOf('\r\n', a + 2), t = body.indexOf('\r\n', b + 2);
      pos = body.substring(0, a);
      sid = parseInt(body.substring(a + 2, b), 10);
      status.textContent = body.substring(b + 2, t) ? 'Transcriber connected' : '';
      show(body.substring(t + 2));
      poll();
    }, function () { setTimeout(poll, 2000); });
  }

  document.getElementById('chat').onsubmit = function (e) {
    e.preventDefault();
    var msg = document.getElementById('msg');
    fetch('sendchat?c=' + encodeURIComponent(c) + '&msg=' + encodeURIComponent(msg.value));
    msg.value = '';
  };
  poll();
})();
