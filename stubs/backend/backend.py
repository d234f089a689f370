#!/usr/bin/env python3
"""Stand-in for the vending backend (the server that commands machines) - NOT the real backend.

A small HTTP server (Python 3.11 standard library only) that answers every DeviceCatalogApi endpoint
and AppUpdateRepository's update endpoints from a data file, and keeps what devices send it.

Usage: python3 stubs/backend/backend.py --port PORT [--data FILE]
Binds 127.0.0.1; the first stdout line is "PORT <n>" (the chosen port with --port 0).
When it starts it makes the two packages it serves with Debian's aapt (a manifest only): the app update
(com.brivivik.vendingcatalog) and the remote agent (com.brivivik.remoteagent), each with the version code
and name that the data file gives it.

Endpoints (JSON shaped like the Moshi classes in data/Api*.kt):
  GET  /api/vending/device/catalog?device_uid=        ApiCatalogResponse
  GET  /api/vending/device/catalog-version?device_uid= ApiCatalogVersionResponse
  GET  /api/vending/device/settings?device_uid=       ApiDeviceSettingsResponse
  POST /api/vending/device/heartbeat                  ApiHeartbeatResponse
  POST /api/vending/device/dispense-result            ApiDispenseResultResponse
  GET  /api/vending/device/setup-devices              ApiSetupDevicesResponse
  GET  /api/vending/app/update-info                   AppUpdateInfo (snake_case keys)
  GET  /api/vending/remote-agent/latest               RemoteAgentRelease (snake_case keys)
  GET  <app_update.download_url>                      the app update package
  GET  <remote_agent.apk_url>                         the remote agent package
Auth: a bearer token listed in "revoked_tokens" gets 401, a device_uid in "unknown_devices" gets 404.
Test hooks:
  GET  /_stub/received  {"heartbeats": [...], "dispense_results": [...]} (POST bodies as sent)
  POST /_stub/catalog   {"item": {"cabinet_no": .., "channel": .., <fields to change>}, "version": n}
                        merges the fields into that item; sets catalog_version to n, else bumps it by 1
  POST /_stub/fail      {"status": 500} makes catalog and catalog-version fail; {"status": 0} resets
"""
import argparse
import json
import os
import subprocess
import tempfile
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

DEVICE = "/api/vending/device/"
LOCK = threading.Lock()
STATE = {"data": {}, "apks": {}, "heartbeats": [], "dispense_results": [], "fail_status": 0}


class Handler(BaseHTTPRequestHandler):
    server_version = "VendingBackendStub/1"

    def send(self, status, body, content_type="application/json"):
        if not isinstance(body, bytes):
            body = json.dumps(body, ensure_ascii=False).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def read_json(self):
        raw = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        try:
            return json.loads(raw or b"{}")
        except ValueError:
            return None

    def denied(self, uid):
        """401 for a revoked bearer token, 404 for a device_uid the data marks unknown, else None."""
        data = STATE["data"]
        token = (self.headers.get("Authorization") or "").removeprefix("Bearer ").strip()
        if token and token in data.get("revoked_tokens", []):
            return 401
        if uid and uid in data.get("unknown_devices", []):
            return 404
        return None

    def do_GET(self):
        url = urlparse(self.path)
        uid = parse_qs(url.query).get("device_uid", [""])[0]
        path = url.path
        with LOCK:
            data = STATE["data"]
            if path == "/_stub/received":
                return self.send(200, {k: STATE[k] for k in ("heartbeats", "dispense_results")})
            if path in STATE["apks"]:
                return self.send(200, STATE["apks"][path], "application/vnd.android.package-archive")
            if path == DEVICE + "setup-devices":
                return self.send(200, {"ok": True, "devices": data.get("setup_devices", [])})
            status = self.denied(uid)
            if status:
                # No "error" key, so the app shows its own 401/404 message.
                return self.send(status, {"ok": False})
            if path == "/api/vending/app/update-info":
                info = dict(data.get("app_update", {}), ok=True)
                info["apk_size_bytes"] = len(STATE["apks"].get(info.get("download_url"), b""))
                return self.send(200, info)
            if path == "/api/vending/remote-agent/latest":
                return self.send(200, dict(data.get("remote_agent", {}), ok=True))
            if not path.startswith(DEVICE):
                return self.send(404, {"ok": False, "error": "not found"})
            if not uid:
                return self.send(400, {"ok": False, "error": "device_uid required"})
            name = path[len(DEVICE):]
            if name in ("catalog", "catalog-version") and STATE["fail_status"]:
                return self.send(STATE["fail_status"], b"stub failure", "text/plain")
            if name == "catalog":
                items = data.get("items", [])
                in_stock = sum(1 for i in items if i.get("in_stock"))
                return self.send(200, {
                    "ok": True,
                    "device_uid": uid,
                    "merchant_name": data.get("merchant_name", ""),
                    "online": data.get("online", True),
                    "catalog_version": data.get("catalog_version", 0),
                    "summary": {"in_stock": in_stock, "unavailable": len(items) - in_stock, "total": len(items)},
                    "items": items,
                })
            if name == "catalog-version":
                return self.send(200, {
                    "ok": True,
                    "device_uid": uid,
                    "catalog_version": data.get("catalog_version", 0),
                    "synced_at": data.get("synced_at"),
                })
            if name == "settings":
                return self.send(200, dict(data.get("device_settings", {}), ok=True))
            return self.send(404, {"ok": False, "error": "not found"})

    def do_POST(self):
        path = urlparse(self.path).path
        body = self.read_json()
        if not isinstance(body, dict):
            return self.send(400, {"ok": False, "error": "JSON object body required"})
        with LOCK:
            data = STATE["data"]
            if path == "/_stub/fail":
                STATE["fail_status"] = int(body.get("status") or 0)
                return self.send(200, {"ok": True, "fail_status": STATE["fail_status"]})
            if path == "/_stub/catalog":
                change = body.get("item")
                if change:
                    key = ("cabinet_no", "channel")
                    match = [i for i in data.get("items", []) if all(i.get(k) == change[k] for k in key if k in change)]
                    if not match:
                        return self.send(404, {"ok": False, "error": "no such item"})
                    match[0].update(change)
                version = body.get("version")
                data["catalog_version"] = int(version) if version is not None else data.get("catalog_version", 0) + 1
                return self.send(200, {"ok": True, "catalog_version": data["catalog_version"]})
            if path not in (DEVICE + "heartbeat", DEVICE + "dispense-result"):
                return self.send(404, {"ok": False, "error": "not found"})
            heartbeat = path.endswith("heartbeat")
            STATE["heartbeats" if heartbeat else "dispense_results"].append(body)
            status = self.denied(body.get("device_uid", ""))
            if status:
                return self.send(status, {"ok": False})
            if not body.get("device_uid") or (not heartbeat and not body.get("request_id")):
                return self.send(400, {"ok": False, "error": "device_uid / request_id required"})
            if heartbeat:
                return self.send(200, {"ok": True, "settings_rev": data.get("device_settings", {}).get("settings_rev")})
            return self.send(200, {"ok": True})


def make_apk(package, release):
    """A package with only a manifest (package name, version code and name), made with Debian's aapt."""
    with tempfile.TemporaryDirectory() as tmp:
        manifest = os.path.join(tmp, "AndroidManifest.xml")
        with open(manifest, "w", encoding="utf-8") as f:
            f.write(f'<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="{package}" '
                    f'android:versionCode="{release["version_code"]}" android:versionName="{release["version_name"]}" />')
        apk = os.path.join(tmp, "package.apk")
        subprocess.run(["aapt", "package", "-f", "-M", manifest, "-I",
                        "/usr/share/android-framework-res/framework-res.apk", "-F", apk],
                       check=True, stdout=subprocess.DEVNULL)
        with open(apk, "rb") as f:
            return f.read()


def main():
    here = os.path.dirname(os.path.abspath(__file__))
    parser = argparse.ArgumentParser(description="Stand-in for the vending backend (not the real one).")
    parser.add_argument("--port", type=int, required=True, help="0 picks a free port")
    parser.add_argument("--data", default=os.path.join(here, "data.json"))
    args = parser.parse_args()
    with open(args.data, encoding="utf-8") as f:
        STATE["data"] = json.load(f)
    data = STATE["data"]
    for key, url_key, package in (("app_update", "download_url", "com.brivivik.vendingcatalog"),
                                  ("remote_agent", "apk_url", "com.brivivik.remoteagent")):
        if key in data:
            STATE["apks"][urlparse(data[key][url_key]).path] = make_apk(package, data[key])
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print(f"PORT {server.server_address[1]}", flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
