#!/usr/bin/env python3
"""Stand-in for the outside services the app talks to, which cannot be had here.

One HTTPS server on 127.0.0.1:443 answers for:
  * the RMK CRM backend (backend.example, api.example, crm.example): client login by phone,
    registration, INN checks, access recovery, profile, cases, direct rooms, new requests;
  * a Matrix homeserver (matrix.example, the homeserver_url of every login answer): JWT login,
    sync, history, send, redact, read markers, media, avatars;
  * the speech model host (models.example): the model file made by make_model.py.
It keeps real state in memory, seeded from seed.json; managers are accounts too and write through
the same Matrix API. Not the real services: nothing here is their code.
"""
import json, os, secrets, ssl, sys, threading, time, urllib.parse
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HERE = os.path.dirname(os.path.abspath(__file__))
STATE_DIR = sys.argv[1] if len(sys.argv) > 1 else os.path.join(HERE, "..", "target", "stub")
PORT = 443


class ApiError(Exception):
    def __init__(self, status, detail, errcode=None):
        super().__init__(detail)
        self.status, self.detail, self.errcode = status, detail, errcode


def now_ms():
    return int(time.time() * 1000)


class State:
    def __init__(self, seed):
        self.lock = threading.Condition()
        self.homeserver = seed["homeserver_url"]
        self.server_name = seed["server_name"]
        self.contractors = {c["inn"]: c for c in seed["contractors"]}
        self.accounts = {}       # account id -> account (clients and employees)
        self.login_tokens = {}   # Matrix JWT login token -> account id
        self.access_tokens = {}  # Matrix access token -> account id
        self.recovery = {}       # recovery token -> (client account id, phone)
        self.rooms = {}          # room id -> {"members", "events", "receipts", "created"}
        self.cases, self.dms = [], []
        self.stream = 0
        self.txns = {}           # (account id, transaction id) -> event id
        self.media, self.avatars = {}, {}
        self.refuse_sends = 0    # sends to refuse next, set through /_stub/refuse-sends
        with self.lock:
            self.seed(seed)

    def seed(self, seed):
        for e in seed["employees"]:
            self.accounts[e["account_id"]] = dict(e, kind="employee", roles=[], permissions=[])
        for c in seed["clients"]:
            self.accounts[c["account_id"]] = dict(c, kind="client", name_confirmed=True)
        for case in seed["cases"]:
            room = self.create_case(case["client"], case["contractor_inn"], case["manager"], case["deal"])
            self.seed_messages(room, case["messages"])
        for dm in seed["dms"]:
            room = self.create_room([dm["client"], dm["employee"]])
            self.dms.append({"room_id": room, "client": dm["client"], "employee": dm["employee"]})
            self.seed_messages(room, dm["messages"])

    # --- accounts -------------------------------------------------------------------------
    def user_id(self, account_id):
        return f"@{account_id}:{self.server_name}"

    def by_phone(self, phone, kind):
        return next((a for a in self.accounts.values() if a["phone"] == phone and a["kind"] == kind), None)

    def auth_response(self, account):
        token = secrets.token_urlsafe(16)
        self.login_tokens[token] = account["account_id"]
        return dict(self.profile(account), homeserver_url=self.homeserver, matrix_login={"token": token})

    def profile(self, account):
        return {"account_id": account["account_id"], "phone": account["phone"],
                "corporate_email": account.get("corporate_email"), "full_name": account["full_name"],
                "roles": account.get("roles", []), "permissions": account.get("permissions", []),
                "name_confirmed": account.get("name_confirmed", True)}

    def client_of_inn(self, inn):
        return next((a for a in self.accounts.values() if a["kind"] == "client" and inn in a.get("inns", [])), None)

    def contractor_lookup(self, inn):
        contractor = self.contractors.get(inn)
        if contractor is None:
            raise ApiError(404, "Компания с таким ИНН не найдена")
        return dict(contractor, exists=self.client_of_inn(inn) is not None)

    # --- rooms ----------------------------------------------------------------------------
    def create_room(self, account_ids):
        room_id = f"!{secrets.token_hex(6)}:{self.server_name}"
        self.stream += 1
        self.rooms[room_id] = {"members": {self.user_id(a) for a in account_ids}, "events": [],
                               "receipts": {}, "created": self.stream}
        return room_id

    def create_case(self, client, inn, manager, deal=None):
        room = self.create_room([client, manager])
        self.cases.append({"room_id": room, "lead_number": len(self.cases) + 1, "client": client,
                           "contractor_inn": inn, "manager": manager, "deal": deal,
                           "created_at": now_ms()})
        return room

    def seed_messages(self, room, messages):
        for message in messages:
            self.append(room, self.user_id(message["from"]), "m.room.message",
                        {"msgtype": "m.text", "body": message["body"]},
                        ts=now_ms() - message["days_ago"] * 86_400_000)

    def append(self, room_id, sender, event_type, content, ts=None, redacts=None):
        self.stream += 1
        event = {"type": event_type, "event_id": f"${self.stream}_{secrets.token_hex(4)}",
                 "sender": sender, "origin_server_ts": ts or now_ms(), "content": content}
        if redacts:
            event["redacts"] = redacts
        self.rooms[room_id]["events"].append((self.stream, event))
        self.lock.notify_all()
        return event["event_id"]

    def case_json(self, case):
        return {"room_id": case["room_id"], "lead_number": case["lead_number"],
                "contractor_name": self.contractors[case["contractor_inn"]]["legal_name"],
                "created_at": case["created_at"], "deal": case["deal"]}


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    state: State = None

    def log_message(self, fmt, *args):
        pass

    # --- plumbing -------------------------------------------------------------------------
    def reply(self, status, body, content_type="application/json"):
        data = body if isinstance(body, bytes) else json.dumps(body, ensure_ascii=False).encode()
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def body(self):
        return self.raw_body

    def json_body(self):
        try:
            return json.loads(self.body() or b"{}")
        except ValueError:
            raise ApiError(400, "Некорректный JSON", "M_NOT_JSON")

    def account(self):
        token = (self.headers.get("Authorization") or "").removeprefix("Bearer ").strip()
        account_id = self.state.access_tokens.get(token)
        if account_id is None:
            raise ApiError(401, "Требуется вход", "M_UNKNOWN_TOKEN")
        return self.state.accounts[account_id]

    def dispatch(self, method):
        # Read whole before routing, so that a kept-alive connection never sees a body left over.
        length = int(self.headers.get("Content-Length") or 0)
        self.raw_body = self.rfile.read(length) if length else b""
        url = urllib.parse.urlsplit(self.path)
        parts = [urllib.parse.unquote(p) for p in url.path.split("/") if p]
        query = {k: v[-1] for k, v in urllib.parse.parse_qs(url.query).items()}
        try:
            for route_method, pattern, handler in ROUTES:
                if route_method == method and len(pattern) == len(parts) and all(
                        p.startswith("{") or p == q for p, q in zip(pattern, parts)):
                    args = [q for p, q in zip(pattern, parts) if p.startswith("{")]
                    if handler.__name__ == "sync":
                        # The long poll waits outside the lock it releases while waiting.
                        return handler(self, query, *args)
                    with self.state.lock:
                        return handler(self, query, *args)
            raise ApiError(404, "Не найдено", "M_UNRECOGNIZED")
        except ApiError as error:
            # Matrix errors carry errcode and error; the CRM's own carry detail.
            body = {"errcode": error.errcode, "error": error.detail} if error.errcode else {"detail": error.detail}
            self.reply(error.status, body)

    def do_GET(self):
        self.dispatch("GET")

    def do_POST(self):
        self.dispatch("POST")

    def do_PUT(self):
        self.dispatch("PUT")

    def do_PATCH(self):
        self.dispatch("PATCH")

    # --- CRM: access ----------------------------------------------------------------------
    def login(self, query):
        body = self.json_body()
        kind = "employee" if body.get("account_type") == "employee" else "client"
        account = self.state.by_phone(body.get("phone"), kind)
        if account is None:
            raise ApiError(404, "Пользователь с таким телефоном не найден")
        if body.get("inn") and body["inn"] not in account.get("inns", [body["inn"]]):
            raise ApiError(403, "ИНН не принадлежит этому клиенту")
        self.reply(200, self.state.auth_response(account))

    def register(self, query):
        body = self.json_body()
        state = self.state
        if state.by_phone(body.get("phone"), "client"):
            raise ApiError(409, "Этот телефон уже зарегистрирован")
        inn = body.get("inn", "")
        state.contractor_lookup(inn)
        if state.client_of_inn(inn):
            raise ApiError(409, "У компании уже есть клиент")
        managers = [a for a in state.accounts.values() if a["kind"] == "employee"]
        code = body.get("manager_code")
        manager = next((m for m in managers if m["manager_code"] == code), None) if code else managers[0]
        if manager is None:
            raise ApiError(400, "Менеджер с таким кодом не найден")
        if not body.get("client_type") or not (body.get("full_name") or "").strip():
            raise ApiError(400, "Заполните имя и тип клиента")
        account_id = f"cl-{len(state.accounts) + 1}"
        account = {"account_id": account_id, "phone": body["phone"], "full_name": body["full_name"],
                   "inns": [inn], "manager": manager["account_id"], "client_type": body["client_type"],
                   "kind": "client", "name_confirmed": True,
                   "roles": [{"role_id": "r-client", "role_key": "client", "name": "Клиент"}],
                   "permissions": ["cases.read", "cases.create"]}
        state.accounts[account_id] = account
        self.reply(200, state.auth_response(account))

    def contractor_lookup(self, query, inn):
        self.reply(200, self.state.contractor_lookup(inn))

    def access_resolution(self, query):
        body = self.json_body()
        state = self.state
        contractor = state.contractor_lookup(body.get("inn", ""))
        owner = state.client_of_inn(body.get("inn"))
        if owner is None or owner["phone"] == body.get("phone"):
            return self.reply(200, {"status": "available", "contractor": contractor})
        token = secrets.token_urlsafe(16)
        state.recovery[token] = (owner["account_id"], body.get("phone"))
        self.reply(200, {"status": "conflict",
                         "conflict": {"client_name": owner["full_name"], "recovery_token": token}})

    def access_recovery(self, query):
        body = self.json_body()
        entry = self.state.recovery.pop(body.get("recovery_token"), None)
        if entry is None:
            raise ApiError(410, "Ссылка восстановления устарела")
        account = self.state.accounts[entry[0]]
        # Access moves to the new phone, under the representative who restored it.
        account.update(phone=entry[1], full_name=body.get("full_name") or account["full_name"])
        self.reply(200, self.state.auth_response(account))

    # --- CRM: profile, cases --------------------------------------------------------------
    def me(self, query):
        self.reply(200, self.state.profile(self.account()))

    def update_profile(self, query):
        account, body = self.account(), self.json_body()
        name = " ".join((body.get("full_name") or "").split())
        if len(name) < 2:
            raise ApiError(400, "Имя слишком короткое")
        account.update(full_name=name, name_confirmed=True)
        self.reply(200, self.state.profile(account))

    def update_phone(self, query):
        account, body = self.account(), self.json_body()
        phone = body.get("phone") or ""
        if len(phone) != 11 or not phone.isdigit():
            raise ApiError(400, "Некорректный телефон")
        other = self.state.by_phone(phone, account["kind"])
        if other is not None and other is not account:
            raise ApiError(409, "Этот телефон уже занят")
        account["phone"] = phone
        self.reply(200, self.state.profile(account))

    def my_cases(self, query):
        account = self.account()
        self.reply(200, [self.state.case_json(c) for c in self.state.cases if c["client"] == account["account_id"]])

    def my_dms(self, query):
        account, state = self.account(), self.state
        rows = []
        for dm in state.dms:
            if dm["client"] == account["account_id"]:
                employee = state.accounts[dm["employee"]]
                rows.append({"room_id": dm["room_id"], "full_name": employee["full_name"], "department": {"name": employee["department"]}})
        self.reply(200, rows)

    def my_contractors(self, query):
        account = self.account()
        inns = account.get("inns", [])
        known = [{"inn": i, "legal_name": self.state.contractors[i]["legal_name"]} for i in inns if i in self.state.contractors]
        self.reply(200, {"inns": inns, "contractors": known})

    def open_request(self, query):
        account, body = self.account(), self.json_body()
        inn = body.get("contractor_inn")
        if inn not in account.get("inns", []):
            raise ApiError(403, "Компания не привязана к клиенту")
        self.state.create_case(account["account_id"], inn, account["manager"])
        self.reply(200, self.state.case_json(self.state.cases[-1]))

    # --- Matrix ---------------------------------------------------------------------------
    def matrix_login(self, query):
        body = self.json_body()
        if body.get("type") != "org.matrix.login.jwt":
            raise ApiError(400, "Неизвестный тип входа", "M_UNKNOWN")
        account_id = self.state.login_tokens.pop(body.get("token"), None)
        if account_id is None:
            raise ApiError(403, "Токен входа недействителен", "M_FORBIDDEN")
        token, device = secrets.token_urlsafe(24), secrets.token_hex(4).upper()
        self.state.access_tokens[token] = account_id
        self.reply(200, {"access_token": token, "device_id": device, "user_id": self.state.user_id(account_id)})

    def room_of(self, room_id, user):
        room = self.state.rooms.get(room_id)
        if room is None or user not in room["members"]:
            raise ApiError(403, "Нет доступа к комнате", "M_FORBIDDEN")
        return room

    def sync(self, query):
        state = self.state
        with state.lock:
            user = state.user_id(self.account()["account_id"])
            since = int(query["since"]) if query.get("since", "").isdigit() else None
            deadline = time.time() + int(query.get("timeout") or 0) / 1000
            limit = 20
            try:
                limit = json.loads(query.get("filter") or "{}")["room"]["timeline"]["limit"]
            except (ValueError, KeyError, TypeError):
                pass
            while since is not None and since >= state.stream and time.time() < deadline:
                state.lock.wait(max(0.0, deadline - time.time()))
            join = {}
            for room_id, room in state.rooms.items():
                if user not in room["members"]:
                    continue
                fresh = since is None or room["created"] > since
                new = [(p, e) for p, e in room["events"] if fresh or p > since]
                receipts = {u: r for u, r in room["receipts"].items() if fresh or r[2] > since}
                if not new and not receipts and not fresh:
                    continue
                shown = new[-limit:] if limit else []
                timeline = {"events": [e for _, e in shown], "limited": len(shown) < len(new)}
                if shown:
                    timeline["prev_batch"] = f"t{shown[0][0]}"
                content = {}
                for u, (event_id, ts, _) in receipts.items():
                    content.setdefault(event_id, {"m.read": {}})["m.read"][u] = {"ts": ts}
                join[room_id] = {"timeline": timeline,
                                 "ephemeral": {"events": [{"type": "m.receipt", "content": content}] if content else []}}
            body = {"next_batch": str(state.stream), "rooms": {"join": join}}
        self.reply(200, body)

    def messages(self, query, room_id):
        user = self.state.user_id(self.account()["account_id"])
        room = self.room_of(room_id, user)
        before = int(query["from"][1:]) + 1 if query.get("from", "").startswith("t") else self.state.stream + 1
        limit = int(query.get("limit") or 10)
        types = None
        try:
            types = json.loads(query.get("filter") or "{}").get("types")
        except ValueError:
            pass
        older = [(p, e) for p, e in room["events"] if p < before and (types is None or e["type"] in types)]
        page = list(reversed(older))[:limit]
        body = {"start": query.get("from") or f"t{self.state.stream}", "chunk": [e for _, e in page]}
        if len(older) > len(page):
            body["end"] = f"t{page[-1][0] - 1}"
        self.reply(200, body)

    def send(self, query, room_id, event_type, txn_id):
        account = self.account()
        user = self.state.user_id(account["account_id"])
        self.room_of(room_id, user)
        key = (account["account_id"], txn_id)
        if key not in self.state.txns:
            if self.state.refuse_sends > 0:
                self.state.refuse_sends -= 1
                raise ApiError(503, "Сервер временно недоступен", "M_UNKNOWN")
            self.state.txns[key] = self.state.append(room_id, user, event_type, self.json_body())
        self.reply(200, {"event_id": self.state.txns[key]})

    def redact(self, query, room_id, event_id, txn_id):
        account = self.account()
        user = self.state.user_id(account["account_id"])
        room = self.room_of(room_id, user)
        target = next((e for _, e in room["events"] if e["event_id"] == event_id), None)
        if target is None:
            raise ApiError(404, "Событие не найдено", "M_NOT_FOUND")
        if target["sender"] != user:
            raise ApiError(403, "Можно удалить только своё", "M_FORBIDDEN")
        key = (account["account_id"], txn_id)
        if key not in self.state.txns:
            target["content"] = {}
            self.state.txns[key] = self.state.append(room_id, user, "m.room.redaction", self.json_body(), redacts=event_id)
        self.reply(200, {"event_id": self.state.txns[key]})

    def read_markers(self, query, room_id):
        user = self.state.user_id(self.account()["account_id"])
        room = self.room_of(room_id, user)
        event_id = self.json_body().get("m.read")
        if not any(e["event_id"] == event_id for _, e in room["events"]):
            raise ApiError(400, "Событие не найдено", "M_NOT_FOUND")
        self.state.stream += 1
        room["receipts"][user] = (event_id, now_ms(), self.state.stream)
        self.state.lock.notify_all()
        self.reply(200, {})

    def upload(self, query):
        self.account()
        media_id = secrets.token_hex(8)
        self.state.media[media_id] = (self.body(), self.headers.get("Content-Type") or "application/octet-stream")
        self.reply(200, {"content_uri": f"mxc://{self.state.server_name}/{media_id}"})

    def download(self, query, server, media_id):
        self.account()
        if server != self.state.server_name or media_id not in self.state.media:
            raise ApiError(404, "Файл не найден", "M_NOT_FOUND")
        data, content_type = self.state.media[media_id]
        self.reply(200, data, content_type)

    def get_avatar(self, query, user_id):
        if user_id not in self.state.avatars:
            raise ApiError(404, "Аватар не задан", "M_NOT_FOUND")
        self.reply(200, {"avatar_url": self.state.avatars[user_id]})

    def put_avatar(self, query, user_id):
        if self.state.user_id(self.account()["account_id"]) != user_id:
            raise ApiError(403, "Чужой профиль", "M_FORBIDDEN")
        self.state.avatars[user_id] = self.json_body().get("avatar_url")
        self.reply(200, {})

    # --- model host and test hooks ---------------------------------------------------------
    def model(self, query):
        path = os.path.join(STATE_DIR, "v3_e2e_ctc.int8.onnx")
        if not os.path.exists(path):
            raise ApiError(404, "Модель не найдена")
        self.reply(200, open(path, "rb").read(), "application/octet-stream")

    def refuse_sends(self, query):
        # The network failing under a send, which a test sets up as the host's part.
        self.state.refuse_sends = int(self.json_body().get("count", 1))
        self.reply(200, {})


M = ["_matrix", "client", "v3"]
ROUTES = [
    ("POST", ["auth", "login"], Handler.login),
    ("POST", ["auth", "client", "register"], Handler.register),
    ("GET", ["auth", "client", "contractor-lookup", "{inn}"], Handler.contractor_lookup),
    ("POST", ["auth", "client", "access-resolution"], Handler.access_resolution),
    ("POST", ["auth", "client", "access-recovery"], Handler.access_recovery),
    ("GET", ["auth", "me"], Handler.me),
    ("PATCH", ["clients", "me", "profile"], Handler.update_profile),
    ("PATCH", ["clients", "me", "phone"], Handler.update_phone),
    ("GET", ["rooms", "client-cases", "mine"], Handler.my_cases),
    ("GET", ["clients", "me", "dms"], Handler.my_dms),
    ("GET", ["clients", "me", "contractors"], Handler.my_contractors),
    ("POST", ["rooms", "client-cases", "requests"], Handler.open_request),
    ("POST", M + ["login"], Handler.matrix_login),
    ("GET", M + ["sync"], Handler.sync),
    ("GET", M + ["rooms", "{room}", "messages"], Handler.messages),
    ("PUT", M + ["rooms", "{room}", "send", "{type}", "{txn}"], Handler.send),
    ("PUT", M + ["rooms", "{room}", "redact", "{event}", "{txn}"], Handler.redact),
    ("POST", M + ["rooms", "{room}", "read_markers"], Handler.read_markers),
    ("POST", ["_matrix", "media", "v3", "upload"], Handler.upload),
    ("GET", ["_matrix", "client", "v1", "media", "download", "{server}", "{media}"], Handler.download),
    ("GET", M + ["profile", "{user}", "avatar_url"], Handler.get_avatar),
    ("PUT", M + ["profile", "{user}", "avatar_url"], Handler.put_avatar),
    ("GET", ["v3_e2e_ctc.int8.onnx"], Handler.model),
    ("POST", ["_stub", "refuse-sends"], Handler.refuse_sends),
]


def main():
    Handler.state = State(json.load(open(os.path.join(HERE, "seed.json"), encoding="utf-8")))
    print(f"stub: {len(Handler.state.rooms)} rooms seeded", flush=True)
    server = ThreadingHTTPServer(("127.0.0.1", PORT), Handler)
    server.daemon_threads = True
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(os.path.join(STATE_DIR, "cert.pem"), os.path.join(STATE_DIR, "key.pem"))
    server.socket = context.wrap_socket(server.socket, server_side=True)
    print(f"stub: listening on 127.0.0.1:{PORT}", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
