#!/usr/bin/env python3
"""Stand-in DMR-ID bridge server for runs and tests of the gateway, on 127.0.0.1 only.

Speaks the UDP format of com.norritec.gateway.protocol.NorritecBridgeProtocol: checks logins
against the accounts it is given (challenge, sha256(nonce + password)), answers with the callsign,
relays voice with caller start/end to the other gateways on the same channel, and on a parrot
channel plays each over back to its sender.

  python3 stubs/dmr_server.py --channel 0:51990:parrot --channel 0:55555 \\
      --account 2000000:pc00ca:PC00CA
A channel is PORT:TALKGROUP[:parrot]; port 0 takes a free port. One line per channel is printed:
"listening 127.0.0.1:PORT tg TG".
"""
import argparse, hashlib, secrets, select, socket, struct, sys, threading, time

def log(*a):
    print(*a, flush=True)

class Channel:
    def __init__(self, port, tg, parrot, accounts):
        self.sock = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
        self.sock.bind(("127.0.0.1", port))
        self.port, self.tg, self.parrot, self.accounts = self.sock.getsockname()[1], tg, parrot, accounts
        self.clients = {}      # addr -> {"id", "nonce", "call"}; "call" is set once logged in
        self.recording = {}    # addr -> frames of the over being recorded (parrot)

    def send(self, addr, data):
        self.sock.sendto(data, addr)

    def others(self, addr):
        return [a for a, c in self.clients.items() if a != addr and c.get("call")]

    def handle(self, data, addr):
        kind = data[:1]
        src = struct.unpack(">i", data[1:5])[0] if len(data) >= 5 else 0
        c = self.clients.get(addr)
        if kind == b"L":
            nonce = secrets.token_hex(8)
            self.clients[addr] = {"id": src, "nonce": nonce}
            self.send(addr, b"C" + nonce.encode())
        elif kind == b"A" and c:
            acc = self.accounts.get(src)
            want = acc and hashlib.sha256((c["nonce"] + acc[0]).encode()).hexdigest()
            if acc and src == c["id"] and data[5:].decode() == want:
                c["call"] = acc[1]
                log("login", src, acc[1], "port", self.port)
                self.send(addr, b"K" + acc[1].encode())
            else:
                log("login refused", src, "port", self.port)
                del self.clients[addr]
                self.send(addr, b"N" + "login ditolak".encode())
        elif not c or not c.get("call"):
            return
        elif kind == b"P":
            self.send(addr, b"O")
        elif kind == b"T":
            on = len(data) > 5 and data[5] == 1
            head = struct.pack(">ii", c["id"], self.tg)
            if self.parrot:
                if on:
                    self.recording[addr] = []
                else:
                    frames = self.recording.pop(addr, [])
                    log("over from", c["id"], len(frames), "frames")
                    threading.Thread(target=self.play_back, args=(addr, head, frames), daemon=True).start()
            else:
                log("ptt", "on" if on else "off", c["id"])
                for a in self.others(addr):
                    self.send(a, (b"H" if on else b"E") + head)
        elif kind == b"V":
            if self.parrot:
                self.recording.setdefault(addr, []).append(data[9:])
            else:
                for a in self.others(addr):
                    self.send(a, b"V" + struct.pack(">ii", c["id"], self.tg) + data[9:])
        elif kind == b"D":
            log("bye", c["id"])
            del self.clients[addr]

    def play_back(self, addr, head, frames):
        time.sleep(0.5)
        self.send(addr, b"H" + head)
        for f in frames:
            self.send(addr, b"V" + head + f)
            time.sleep(0.02)
        self.send(addr, b"E" + head)
        log("played back", len(frames), "frames")

def main():
    ap = argparse.ArgumentParser()
    ap.add_argument("--channel", action="append", required=True, help="PORT:TG[:parrot]")
    ap.add_argument("--account", action="append", default=[], help="ID:PASSWORD:CALLSIGN")
    args = ap.parse_args()
    accounts = {}
    for a in args.account:
        i, pw, call = a.split(":", 2)
        accounts[int(i)] = (pw, call.upper())
    chans = []
    for spec in args.channel:
        p = spec.split(":")
        ch = Channel(int(p[0]), int(p[1]), len(p) > 2 and p[2] == "parrot", accounts)
        chans.append(ch)
        log("listening 127.0.0.1:%d tg %d" % (ch.port, ch.tg))
    by_sock = {ch.sock: ch for ch in chans}
    while True:
        ready, _, _ = select.select(list(by_sock), [], [])
        for s in ready:
            data, addr = s.recvfrom(4096)
            if data:
                by_sock[s].handle(data, addr)

if __name__ == "__main__":
    try:
        main()
    except KeyboardInterrupt:
        sys.exit(0)
