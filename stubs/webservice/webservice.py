#!/usr/bin/env python3
"""Stand-in for the app's webservice and licence server (not the real service).

Run: python3 stubs/webservice/webservice.py --port 8931 [--data FILE] [--store DIR]
The app reaches it through the custom activation server setting (http://localhost:8931).
Every answer comes from the data file, read anew on each request. The X-User-* headers are
checked against its users. Logins never carry app features: this is also the licence server.
Log batches and images that it is sent are kept in the store folder.
A user with "webservice": NAME is a self-hosted customer: the login at the root answers with
the URL http://HOST/NAME/, where the same service answers without a further redirect.
"""
import argparse
import email
import json
import os
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

HERE = os.path.dirname(os.path.abspath(__file__))


class Handler(BaseHTTPRequestHandler):
    def log_message(self, fmt, *args):
        pass

    def answer(self, body, status=200, ctype="application/json"):
        if not isinstance(body, bytes):
            body = json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    @staticmethod
    def error(code, message):
        return {"success": False, "error": {"code": code, "message": message}}

    def route(self):
        data = json.load(open(self.server.data_file, encoding="utf-8"))
        url = urlparse(self.path)
        parts = url.path.strip("/").split("/")
        hosted = None
        if not parts[0].endswith(".svc"):
            hosted, parts = parts[0], parts[1:]
        path = "/".join(parts)
        query = {k: v[0] for k, v in parse_qs(url.query).items()}
        h = self.headers
        code = h.get("X-User-Code") or ""
        login, password = h.get("X-User-Login") or "", h.get("X-User-Pass") or ""
        user = next((u for u in data["users"] if u["login"] == login), None)
        if path.endswith("UserService.svc/login"):
            if not code:
                return self.error(2, "no code")
            if code != data["code"]:
                return self.error(1, "code invalid")
            if user is None or user["password"] != password:
                return self.error(3, "user or password invalid")
            if not user.get("licensed", True):
                return self.error(4, "no features")
            url_for_user = ""
            if user.get("webservice") and hosted is None:
                url_for_user = "http://%s/%s/" % (h.get("Host"), user["webservice"])
            return {"success": True, "userId": user["id"], "userOrg": user["org"], "features": [],
                    "user": {"type": user.get("type", "SINGLEJOB")}, "webserviceUrl": url_for_user}
        if (code != data["code"] or user is None or user["password"] != password
                or h.get("X-User-Id") not in (str(user["id"]), "0")):
            return self.error(3, "not authorised")
        if path == "AssignmentService.svc/get":
            return dict(success=True, jops=data["jops"], workers=data["workers"],
                        assignments=data["assignments"], lastNext=data["lastNext"])
        if path in ("AssignmentService.svc/getForWorker", "WorkerService.svc/get"):
            ident = query.get("identification", "")
            workers = [w for w in data["workers"] if w["identification"] == ident]
            if path.startswith("Worker"):
                return {"success": True, "worker": workers[0]} if workers else self.error(5, "no worker")
            ids = {w["id"] for w in workers}
            assignments = [a for a in data["assignments"] if a["userId"] in ids]
            jobs = {a["jobId"] for a in assignments}
            return dict(success=True, workers=workers, assignments=assignments,
                        jops=[j for j in data["jops"] if j["id"] in jobs])
        if path == "LogUploadService.svc/UploadLogs":
            if user.get("logUploadError"):
                return self.error(user["logUploadError"], "log upload refused")
            self.keep("logs", "%d.json" % time.time_ns(), self.body)
            return {"success": True}
        if path == "SettingsService.svc/get":
            return {"success": True, "settings": data["settings"]}
        if path == "ImageService.svc/upload":
            msg = email.message_from_bytes(b"Content-Type: " + h.get("Content-Type", "").encode()
                                           + b"\r\n\r\n" + self.body)
            names = []
            for part in msg.walk():
                name = part.get_filename()
                if name:
                    names.append(self.keep("images", os.path.basename(name), part.get_payload(decode=True)))
            return {"success": bool(names), "images": names}
        if path == "ImageService.svc/get":
            name = os.path.join(self.server.store, "images", os.path.basename(query.get("name", "")))
            if os.path.isfile(name):
                return open(name, "rb").read()
        return None

    def keep(self, folder, name, content):
        os.makedirs(os.path.join(self.server.store, folder), exist_ok=True)
        with open(os.path.join(self.server.store, folder, name), "wb") as f:
            f.write(content)
        return name

    def handle_request(self):
        self.body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        result = self.route()
        if result is None:
            self.answer(self.error(404, "not found"), status=404)
        elif isinstance(result, bytes):
            self.answer(result, ctype="image/png")
        else:  # a refused image comes as HTTP 403, since image loaders read no JSON
            self.answer(result, status=403 if "ImageService.svc/get" in self.path else 200)

    do_GET = do_POST = handle_request


def main():
    parser = argparse.ArgumentParser()
    parser.add_argument("--port", type=int, default=8931)
    parser.add_argument("--data", default=os.path.join(HERE, "data.json"))
    parser.add_argument("--store", default=os.path.join(HERE, "received"))
    args = parser.parse_args()
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    server.data_file, server.store = args.data, args.store
    print("webservice stand-in on http://localhost:%d" % server.server_address[1], flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
