#!/usr/bin/env python3
"""Stand-in update server for runs and tests of the gateway, on 127.0.0.1 only.

Serves /norritec/filelist.txt naming one package diva-gtw-v<VERSION>.apk with its SHA-256, the
package itself (placeholder bytes, not an installable app) and its notes <name>.apk.txt.
--bad-sha lists a wrong checksum, so the app must report the download as damaged.
--tls DIR serves HTTPS with DIR/cert.pem and DIR/key.pem, a self-signed certificate for 127.0.0.1
that openssl makes there when missing; the client has to trust DIR/cert.pem.

  python3 stubs/update_server.py --port 0 --version 9.9.9
Prints "listening 127.0.0.1:PORT"; the app reaches it with
-Dnorritec.update.base=http://127.0.0.1:PORT/norritec/ (https:// with --tls)
"""
import argparse, hashlib, http.server, os, ssl, subprocess

def main():
    ap = argparse.ArgumentParser()
    ap.add_argument("--port", type=int, default=0)
    ap.add_argument("--version", default="9.9.9")
    ap.add_argument("--bad-sha", action="store_true")
    ap.add_argument("--tls", metavar="DIR")
    args = ap.parse_args()
    name = "diva-gtw-v%s.apk" % args.version
    apk = ("stand-in package v%s\n" % args.version).encode() * 64
    digest = "0" * 64 if args.bad_sha else hashlib.sha256(apk).hexdigest()
    files = {
        "/norritec/filelist.txt": ("%s %d %s\n" % (name, len(apk), digest)).encode(),
        "/norritec/" + name: apk,
        "/norritec/" + name + ".txt": ("Versi %s: perbaikan koneksi\n" % args.version).encode(),
    }

    class Handler(http.server.BaseHTTPRequestHandler):
        def do_GET(self):
            body = files.get(self.path)
            self.send_response(200 if body else 404)
            body = body or b"not found"
            self.send_header("Content-Length", str(len(body)))
            self.end_headers()
            self.wfile.write(body)

        def log_message(self, fmt, *a):
            print("update-server:", fmt % a, flush=True)

    srv = http.server.ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    if args.tls:
        cert, key = os.path.join(args.tls, "cert.pem"), os.path.join(args.tls, "key.pem")
        if not os.path.exists(cert):
            subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "2",
                            "-subj", "/CN=127.0.0.1", "-addext", "subjectAltName=IP:127.0.0.1",
                            "-keyout", key, "-out", cert], check=True, capture_output=True)
        ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
        ctx.load_cert_chain(cert, key)
        srv.socket = ctx.wrap_socket(srv.socket, server_side=True)
    print("listening 127.0.0.1:%d" % srv.server_address[1], flush=True)
    srv.serve_forever()

if __name__ == "__main__":
    main()
