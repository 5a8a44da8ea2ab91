#!/usr/bin/env python3
"""Stand-in user database server for runs and tests of the gateway, on 127.0.0.1 only.

  GET  /source/user.csv          the public CSV (--public FILE)
  POST /api/usercsv/tantangan    norritec, app        -> {"salt", "nonce"}
  POST /api/usercsv/ambil        norritec, nonce, respon, bukti, app -> the full CSV (--full FILE)
respon must be sha256(nonce + sha256(salt + password)) and bukti sha256("nonce:norritec:app");
each nonce answers once. Errors come as JSON {"galat": reason}.

  python3 stubs/user_server.py --port 0 --public pub.csv --full full.csv --account 2000000:pc00ca
Prints "listening 127.0.0.1:PORT"; the app reaches it with -Dnorritec.users.base=http://127.0.0.1:PORT
"""
import argparse, hashlib, http.server, json, secrets, urllib.parse

def sha(s):
    return hashlib.sha256(s.encode()).hexdigest()

def main():
    ap = argparse.ArgumentParser()
    ap.add_argument("--port", type=int, default=0)
    ap.add_argument("--public", required=True)
    ap.add_argument("--full", required=True)
    ap.add_argument("--account", action="append", default=[], help="ID:PASSWORD")
    args = ap.parse_args()
    accounts = {int(a.split(":", 1)[0]): a.split(":", 1)[1] for a in args.account}
    nonces = {}   # nonce -> DMR ID

    class Handler(http.server.BaseHTTPRequestHandler):
        def reply(self, code, body, kind="text/csv"):
            data = body if isinstance(body, bytes) else body.encode()
            self.send_response(code)
            self.send_header("Content-Type", kind)
            self.send_header("Content-Length", str(len(data)))
            self.end_headers()
            self.wfile.write(data)

        def galat(self, code, reason):
            self.reply(code, json.dumps({"galat": reason}), "application/json")

        def do_GET(self):
            if self.path == "/source/user.csv":
                with open(args.public, "rb") as f:
                    self.reply(200, f.read())
            else:
                self.galat(404, "tidak ada")

        def do_POST(self):
            n = int(self.headers.get("Content-Length", "0"))
            form = {k: v[0] for k, v in urllib.parse.parse_qs(self.rfile.read(n).decode()).items()}
            try:
                uid = int(form.get("norritec", ""))
            except ValueError:
                return self.galat(400, "norritec salah")
            if uid not in accounts:
                return self.galat(403, "akun tidak dikenal")
            salt = sha("salt:%d" % uid)[:16]
            if self.path == "/api/usercsv/tantangan":
                nonce = secrets.token_hex(16)
                nonces[nonce] = uid
                self.reply(200, json.dumps({"salt": salt, "nonce": nonce}), "application/json")
            elif self.path == "/api/usercsv/ambil":
                nonce = form.get("nonce", "")
                if nonces.pop(nonce, None) != uid:
                    return self.galat(403, "nonce tidak berlaku")
                if form.get("respon") != sha(nonce + sha(salt + accounts[uid])):
                    return self.galat(403, "password salah")
                if form.get("bukti") != sha("%s:%d:%s" % (nonce, uid, form.get("app", ""))):
                    return self.galat(403, "bukti aplikasi salah")
                with open(args.full, "rb") as f:
                    self.reply(200, f.read())
            else:
                self.galat(404, "tidak ada")

        def log_message(self, fmt, *a):
            print("user-server:", fmt % a, flush=True)

    srv = http.server.ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print("listening 127.0.0.1:%d" % srv.server_address[1], flush=True)
    srv.serve_forever()

if __name__ == "__main__":
    main()
