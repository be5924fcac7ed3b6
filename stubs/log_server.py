#!/usr/bin/env python3
"""Stand-in for the app's log server, which can't be had here.

Takes the two uploads that net.ApiModel posts (form fields json and token) on /log/inner and
/log/ad, checks that json is a JSON array of objects, prints each event as one line and appends
it to the events file, naming the queue it came from, and answers a BaseBean naming how many
events it took. A body that fails the check gets status 400, so the app keeps the batch.

    python3 stubs/log_server.py [port] [events file]    (defaults: 8765, log_events.txt)
"""
import json
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer
from urllib.parse import parse_qs

PORT = int(sys.argv[1]) if len(sys.argv) > 1 else 8765
EVENTS = sys.argv[2] if len(sys.argv) > 2 else "log_events.txt"
QUEUES = {"/log/inner": "inner", "/log/ad": "ad"}


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        queue = QUEUES.get(self.path)
        if queue is None:
            return self.answer(404, 404, "no such path")
        body = self.rfile.read(int(self.headers.get("Content-Length", 0))).decode()
        try:
            events = json.loads(parse_qs(body)["json"][0])
            if not isinstance(events, list) or not all(isinstance(e, dict) for e in events):
                raise ValueError("json is not an array of objects")
        except (KeyError, ValueError) as e:
            return self.answer(400, 400, "bad body: %s" % e)
        with open(EVENTS, "a") as out:
            for event in events:
                line = "%s %s" % (queue, json.dumps(event, ensure_ascii=False))
                print(line, flush=True)
                out.write(line + "\n")
        self.answer(200, 200, "took %d events" % len(events))

    def answer(self, status, code, msg):
        data = json.dumps({"code": code, "msg": msg}).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def log_message(self, *args):
        pass


if __name__ == "__main__":
    print("log server on port %d, events in %s" % (PORT, EVENTS), flush=True)
    HTTPServer(("", PORT), Handler).serve_forever()
