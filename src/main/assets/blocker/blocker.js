// Content script of the element blocker. It hides what the app's saved rules select, and in pick
// mode a long press chooses an element for the app to confirm; see ElementBlocker for the app side.
"use strict";
(() => {
  const port = browser.runtime.connectNative("quiet_blocker");
  const rules = document.createElement("style");
  // While picking, frames let touches through to this document, so a press on an ad's iframe
  // can be found here and the iframe itself chosen.
  const frames = document.createElement("style");
  frames.textContent = "iframe, frame, embed, object { pointer-events: none !important; }";
  let picking = false;
  let picked = null;
  let saved = null;
  let pending = -1;
  let nextId = 0;
  let timer = 0;

  function attach(style) {
    if (!style.isConnected) (document.head || document.documentElement).appendChild(style);
  }

  function outline(element) {
    unoutline();
    picked = element;
    saved = [element.style.getPropertyValue("outline"), element.style.getPropertyPriority("outline")];
    element.style.setProperty("outline", "3px solid red", "important");
  }

  function unoutline() {
    if (picked) picked.style.setProperty("outline", saved[0], saved[1]);
    picked = null;
  }

  // A child path from the root, or from an ancestor with a unique id, matches this one element.
  function selector(element) {
    const parts = [];
    for (let node = element; node !== document.documentElement; node = node.parentElement) {
      const id = node.id && "#" + CSS.escape(node.id);
      if (id && document.querySelectorAll(id).length === 1) {
        parts.unshift(id);
        return parts.join(" > ");
      }
      let index = 1;
      for (let other = node.previousElementSibling; other; other = other.previousElementSibling) {
        if (other.localName === node.localName) index++;
      }
      parts.unshift(CSS.escape(node.localName) + ":nth-of-type(" + index + ")");
    }
    parts.unshift("html");
    return parts.join(" > ");
  }

  function choose(element) {
    if (!picking || pending >= 0 || !(element instanceof Element)) return;
    outline(element);
    const css = selector(element);
    pending = ++nextId;
    port.postMessage({type: "select", id: pending, selector: css,
        count: document.querySelectorAll(css).length, tag: element.tagName.toLowerCase()});
  }

  // The frame under the point when there is one, since frames take no touches while picking.
  function at(x, y, target) {
    let found = target;
    for (const frame of document.querySelectorAll("iframe, frame, embed, object")) {
      const box = frame.getBoundingClientRect();
      if (x >= box.left && x < box.right && y >= box.top && y < box.bottom) found = frame;
    }
    return found;
  }

  function stop() {
    clearTimeout(timer);
    unoutline();
    picking = false;
    pending = -1;
    frames.remove();
  }

  // In pick mode presses are held back from the page's own handlers, which run after these.
  function press(event) {
    if (!picking) return;
    event.stopImmediatePropagation();
    if (event.type === "touchstart") {
      const touch = event.touches[0];
      clearTimeout(timer);
      timer = setTimeout(() => choose(at(touch.clientX, touch.clientY, event.target)), 500);
    } else if (event.type === "contextmenu") {
      event.preventDefault();
      clearTimeout(timer);
      choose(at(event.clientX, event.clientY, event.target));
    } else if (event.type === "click") {
      event.preventDefault();
    } else if (event.type.startsWith("touch")) {
      clearTimeout(timer);
    }
  }

  for (const type of ["touchstart", "touchmove", "touchend", "touchcancel", "contextmenu",
      "pointerdown", "pointerup", "mousedown", "mouseup", "click"]) {
    window.addEventListener(type, press, {capture: true, passive: false});
  }

  port.onMessage.addListener(message => {
    if (message.type === "rules") {
      rules.textContent = message.rules.map(css => css + " { display: none !important; }").join("\n");
      attach(rules);
    } else if (message.type === "pick") {
      picking = true;
      attach(frames);
    } else if (message.type === "result" && message.id === pending) {
      pending = -1;
      if (message.action === "parent") choose(picked.parentElement || picked);
      else stop();
    } else if (message.type === "cancel") {
      stop();
    }
  });
  port.postMessage({type: "ready"});
})();
