# Part of the replacement server's tooling (see README): puts an iOS backup into the cloud's "ios"
# container for a member, signing the member up first when the e-mail address is new, so that the
# app's cloud restore list offers it ("OS:ios") and restoring it runs the app's iOS import. The
# backup holds the app's tables with its dates in epoch seconds, as the iOS app keeps them.
# Run from the project root while the replacement server runs:
#   python3 stubs/server/ios_backup.py EMAIL PASSWORD
import http.client
import json
import os
import sqlite3
import ssl
import sys
import tempfile
import time
import urllib.parse
import uuid

email, password = sys.argv[1], sys.argv[2]
tls = ssl.create_default_context(cafile="target/server/server.pem")


def call(path, body, content_type):
    conn = http.client.HTTPSConnection("127.0.0.1", 443, context=tls)
    conn.request("POST", path, body, {"Host": "cloud.example", "Content-Type": content_type})
    reply = conn.getresponse()
    return reply.status, json.loads(reply.read())


def form(path, **fields):
    return call(path, urllib.parse.urlencode(fields), "application/x-www-form-urlencoded")


status, reply = form("/api/Members", email=email, password=password)
if status not in (200, 422):
    sys.exit(reply)
status, reply = form("/api/Members/login", email=email, password=password)
if status != 200:
    sys.exit(reply)
token = reply["id"]

path = os.path.join(tempfile.mkdtemp(), "ios_backup.sqlite")
db = sqlite3.connect(path)
db.executescript("""
CREATE TABLE rec_table (_id INTEGER PRIMARY KEY AUTOINCREMENT, i_money TEXT, i_date DATETIME, i_kind TEXT,
    i_kinds TEXT, i_account TEXT, i_remark TEXT, i_item TEXT, i_create DATETIME, i_type TEXT);
CREATE TABLE kind_table (_id INTEGER PRIMARY KEY AUTOINCREMENT, kindtext TEXT, premoney INTEGER DEFAULT 0, pic TEXT, sort INTEGER DEFAULT 0);
CREATE TABLE kinds_table (_id INTEGER PRIMARY KEY AUTOINCREMENT, kindid INTEGER, kindstext TEXT, pic TEXT, sort INTEGER DEFAULT 0);
CREATE TABLE in_kind_table (_id INTEGER PRIMARY KEY AUTOINCREMENT, kindtext TEXT, premoney INTEGER DEFAULT 0, pic TEXT, sort INTEGER DEFAULT 0);
CREATE TABLE in_kinds_table (_id INTEGER PRIMARY KEY AUTOINCREMENT, kindid INTEGER, kindstext TEXT, pic TEXT, sort INTEGER DEFAULT 0);
CREATE TABLE acc_table (_id INTEGER PRIMARY KEY AUTOINCREMENT, acctext TEXT, accrate TEXT, accnote TEXT, accmoney TEXT,
    accsort INTEGER DEFAULT 0, accpic TEXT, accinit TEXT DEFAULT '0');
CREATE TABLE item_table (_id INTEGER PRIMARY KEY AUTOINCREMENT, itemtext TEXT);
INSERT INTO kind_table (kindtext, pic) VALUES ('Food', 'k1'), ('Transport', 'k2');
INSERT INTO kinds_table (kindid, kindstext, pic) VALUES (1, 'Lunch', 'i1'), (2, 'Bus', 'i2');
INSERT INTO in_kind_table (kindtext, pic) VALUES ('Salary', 'k3');
INSERT INTO in_kinds_table (kindid, kindstext, pic) VALUES (1, 'Monthly pay', 'i3');
INSERT INTO acc_table (acctext, accrate, accnote, accmoney, accpic) VALUES ('Cash from iPhone', '1', '', '0', '1');
INSERT INTO item_table (itemtext) VALUES ('No project');
""")
now = int(time.time())
db.executemany("INSERT INTO rec_table (i_money, i_date, i_kind, i_kinds, i_account, i_remark, i_item, i_create, i_type)"
               " VALUES (?, ?, ?, ?, '1', ?, '1', ?, ?)",
               [("120", now - 2 * 86400, "1", "1", "lunch", now, "1"),
                ("30", now - 86400, "2", "2", "bus", now, "1"),
                ("50000", now - 3 * 86400, "1", "1", "pay", now, "2")])
db.commit()
db.close()

boundary = uuid.uuid4().hex
with open(path, "rb") as f:
    body = (f"--{boundary}\r\nContent-Disposition: form-data; name=\"myfile\"; filename=\"ios_backup.sqlite\"\r\n"
            "Content-Type: application/octet-stream\r\n\r\n").encode() + f.read() + f"\r\n--{boundary}--\r\n".encode()
status, reply = call("/api/db/ios/upload?access_token=" + token, body, "multipart/form-data; boundary=" + boundary)
if status != 200:
    sys.exit(reply)
print("Uploaded %s (%d records) to the ios container of %s" % (reply["fileName"], reply["records"], email))
