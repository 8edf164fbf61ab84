<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<meta name="viewport" content="width=device-width, initial-scale=1, maximum-scale=1">
<title>登录</title>
</head>
<body>
<!-- MobileLoginAction.login fills in contextPath, redirect (escaped), account (hidden accountId) or accountList
     (a select of the tenant's data centers) and message -->
<form id="loginForm">
  ${accountList}${account}
  <input type="hidden" id="redirect" value="${redirect}">
  <p><input id="user" name="user" placeholder="用户名/手机号/邮箱" autocomplete="username"></p>
  <p><input id="password" type="password" placeholder="密码" autocomplete="current-password"></p>
  <p id="codeRow" hidden><input id="verifyCode" placeholder="验证码"> <img id="codeImg" alt="验证码"></p>
  <p><button type="submit">登录</button></p>
  <p id="message">${message}</p>
</form>
<script>
var ctx = "${contextPath}", codeToken = "";
function b64(bytes) { return btoa(String.fromCharCode.apply(null, bytes)); }
// RSA PKCS#1 v1.5 encryption with the X.509 public key that auth/apiInterface/getPublicKey.do hands out
function rsaEncrypt(publicKey, text) {
  var der = Uint8Array.from(atob(publicKey), function (c) { return c.charCodeAt(0); }), ints = [], i = 0;
  function len() { var l = der[i++]; if (l < 128) return l; var n = l & 127; l = 0; while (n--) l = l * 256 + der[i++]; return l; }
  while (i < der.length && ints.length < 2) {
    var tag = der[i++], l = len();
    if (tag === 0x30) continue;                       // SEQUENCE: step inside
    if (tag === 0x03) { i++; continue; }              // BIT STRING: skip the unused-bits byte, step inside
    if (tag === 0x02) ints.push(der.slice(i, i + l)); // INTEGER: modulus, then exponent
    i += l;
  }
  var hex = function (b) { return BigInt("0x" + Array.from(b, function (x) { return x.toString(16).padStart(2, "0"); }).join("")); };
  var n = hex(ints[0]), e = hex(ints[1]), k = (n.toString(16).length + 1) >> 1;
  var m = new TextEncoder().encode(text), ps = new Uint8Array(k - m.length - 3);
  crypto.getRandomValues(ps); ps = ps.map(function (x) { return x || 1; });
  var em = new Uint8Array(k); em.set([0, 2]); em.set(ps, 2); em.set(m, k - m.length);
  var c = 1n, base = hex(em) % n;
  for (; e > 0n; e >>= 1n) { if (e & 1n) c = c * base % n; base = base * base % n; }
  var out = c.toString(16).padStart(k * 2, "0").match(/../g).map(function (h) { return parseInt(h, 16); });
  return b64(out);
}
function showCode() {
  fetch(ctx + "/auth/getVerifyCode.do").then(function (r) { return r.json(); }).then(function (d) {
    codeToken = d.verifyCodeToken; document.getElementById("codeImg").src = d.content;
    document.getElementById("codeRow").hidden = false;
  });
}
document.getElementById("codeImg").onclick = showCode;
document.getElementById("loginForm").onsubmit = function (ev) {
  ev.preventDefault();
  var form = document.getElementById("loginForm"), accountId = form.accountId ? form.accountId.value : "";
  var accessKey = Array.from(crypto.getRandomValues(new Uint8Array(16)), function (x) { return (x % 36).toString(36); }).join("");
  fetch(ctx + "/auth/apiInterface/getPublicKey.do?accessKey=" + accessKey + "&accountId=" + encodeURIComponent(accountId))
    .then(function (r) { return r.json(); }).then(function (key) {
      var body = new URLSearchParams({user: document.getElementById("user").value, accessKey: accessKey, accountId: accountId,
        password: rsaEncrypt(key.publicKey, document.getElementById("password").value),
        redirect: document.getElementById("redirect").value, verifyCodeToken: codeToken,
        verifyCode: document.getElementById("verifyCode").value});
      return fetch(ctx + "/auth/login.do", {method: "POST", body: body, headers: {"X-Requested-With": "XMLHttpRequest"}});
    }).then(function (r) { return r.json(); }).then(function (res) {
      if (String(res.errorcode) === "0") { location.href = res.RedirectURL; return; }
      document.getElementById("message").textContent = res.description || res.errorMessage || "";
      if (res.needVerifyCode) showCode();
    });
};
</script>
</body>
</html>
