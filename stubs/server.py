#!/usr/bin/env python3
"""Stand-in for the app's servers, which can't be had here: the sign-up/login service and the URL
check at https://auth.service.example/api/{register,login,urlcheck}, and the profile web API at
https://webapi.example/mobile/webapi.php. One HTTPS server on 127.0.0.1:443 answers both names; the
app reaches it through JVM settings alone (hosts and truststore.p12 beside this file).

On first start it makes its certificate (openssl) and the trust store (keytool). Accounts live in
memory; urlcheck.json (blocked and rewritten hosts) and areas.json (profile area limits per parent
email, or "default") are read on every request, so a run can edit them.

  python3 stubs/server.py              serve until stopped
  python3 stubs/server.py CMD ARGS...  serve while CMD runs, then exit with its status
"""
import json
import os
import ssl
import subprocess
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit
from xml.sax.saxutils import escape

HERE = os.path.dirname(os.path.abspath(__file__))
CERT, KEY, TRUST = (os.path.join(HERE, n) for n in ("cert.pem", "key.pem", "truststore.p12"))
NAMES = ("auth.service.example", "webapi.example")
accounts = {}  # parent email -> {"password", "child_id", "child_name"}
lock = threading.Lock()


def make_certificate():
    if os.path.exists(TRUST):
        return
    subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "3650",
                    "-keyout", KEY, "-out", CERT, "-subj", "/CN=" + NAMES[0],
                    "-addext", "subjectAltName=" + ",".join("DNS:" + n for n in NAMES)],
                   check=True, capture_output=True)
    subprocess.run(["keytool", "-importcert", "-noprompt", "-alias", "stub", "-file", CERT,
                    "-keystore", TRUST, "-storetype", "PKCS12", "-storepass", "changeit"],
                   check=True, capture_output=True)


def load(name):
    with open(os.path.join(HERE, name)) as f:
        return json.load(f)


def reply(code, value, message, **extra):
    return dict(responseCode=code, responseValue=value, responseMessage=message, **extra)


def register(form):
    email = form.get("parentEmail", "").strip().lower()
    with lock:
        if not email or not form.get("parentPassword"):
            return reply("error", "0", "An email and a password are needed.")
        if email in accounts:
            return reply("error", "0", "This email is already registered.")
        child_id = 1000 + len(accounts) + 1
        accounts[email] = dict(password=form["parentPassword"], child_id=child_id,
                               child_name=form.get("childName", ""))
    return reply("ok", str(child_id), "Registered.")


def login(form):
    with lock:
        account = accounts.get(form.get("parentEmail", "").strip().lower())
    if account is None or account["password"] != form.get("parentPassword"):
        return reply("error", "0", "Wrong email or password.")
    return reply("ok", str(account["child_id"]), "Logged in.")


def urlcheck(form):
    host = (urlsplit(form.get("URL", "")).hostname or "").lower()
    lists = load("urlcheck.json")

    def listed(entry):
        return host == entry or host.endswith("." + entry)
    if any(listed(entry) for entry in lists["blocked"]):
        return reply("ok", "blocked", "This site is blocked: " + host)
    for entry, target in lists["rewrite"].items():
        if listed(entry):
            return reply("ok", "rewrite", "This site is shown as " + target, URL=target)
    return reply("ok", "allowed", "Allowed.")


def profile(form):
    with lock:
        found = [(email, a) for email, a in accounts.items() if str(a["child_id"]) == form.get("childid")]
    if form.get("task") != "profile" or not found:
        return "<response><error>Unknown child</error></response>"
    email, account = found[0]
    areas = load("areas.json")
    area = areas.get(email, areas["default"])
    fields = [("parent_email", email), ("child_name", account["child_name"])]
    fields += [(k, area[k]) for k in ("sw_lat", "sw_lng", "ne_lat", "ne_lng")]
    return "<response><profile>%s</profile></response>" % "".join(
        "<%s>%s</%s>" % (k, escape(str(v)), k) for k, v in fields)


ROUTES = {"/api/register": register, "/api/login": login, "/api/urlcheck": urlcheck,
          "/mobile/webapi.php": profile}


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        route = ROUTES.get(urlsplit(self.path).path)
        if route is None:
            self.send_error(404)
            return
        body = self.rfile.read(int(self.headers.get("Content-Length", 0))).decode("utf-8")
        form = {k: v[0] for k, v in parse_qs(body, keep_blank_values=True).items()}
        answer = route(form)
        data = (answer if isinstance(answer, str) else json.dumps(answer)).encode("utf-8")
        self.send_response(200)
        self.send_header("Content-Type", "text/xml" if isinstance(answer, str) else "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def log_message(self, fmt, *args):
        sys.stderr.write("stub: %s\n" % (fmt % args))


def main():
    make_certificate()
    try:
        server = ThreadingHTTPServer(("127.0.0.1", 443), Handler)
    except OSError:
        if len(sys.argv) == 1:
            raise
        sys.stderr.write("stub: port 443 is taken; the command runs against the server there\n")
        sys.exit(subprocess.call(sys.argv[1:]))
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(CERT, KEY)
    server.socket = context.wrap_socket(server.socket, server_side=True)
    if len(sys.argv) == 1:
        server.serve_forever()
    threading.Thread(target=server.serve_forever, daemon=True).start()
    sys.exit(subprocess.call(sys.argv[1:]))


if __name__ == "__main__":
    main()
