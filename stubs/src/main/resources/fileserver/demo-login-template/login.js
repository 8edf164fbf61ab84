// Demo login-page template: script
document.documentElement.className += " demo-login-template";
