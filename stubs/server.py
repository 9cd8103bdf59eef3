#!/usr/bin/env python3
"""STAND-IN server (not the real services) for the app's outside hosts: WordPress content sites (REST, HTML pages,
wpDiscuz comments/votes, top-posts, app update), media hosts, the sign-in/panel site, billing (ALWAYS unpaid: only a test may
write stubs/out/paid-users.json, re-read on each request, never written here) and crash/install telemetry.
Usage: server.py [https_port [http_port]]  (default 443 80 on 127.0.0.1; Python 3 standard library only)
"""
import base64, email.parser, email.policy, hashlib, html, json, os, re, secrets, ssl, sys, threading, time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, quote, quote_plus, unquote

HERE = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.join(HERE, "out")
MEDIA = os.path.join(OUT, "media")
PANEL = {"prdl.ir", "app.example", "panel-site.example", "profile.example"}
CONTENT = {"catalog.example", "mirror.example", "posts.example", "content.example", "prmz.ir", "drama-catalog.example",
           "media.example", "media-site.example", "comments-site.example", "comments.example",
           "crash-reports.example", "install-tracker.example"}
COUNTRY_FA = {"korea": "کره جنوبی", "china": "چین", "japan": "ژاپن"}
STATUS_FA = {"ongoing": "وضعیت: در حال پخش", "completed": "وضعیت: پایان یافته", "coming_soon": "وضعیت: بزودی"}
PER_PAGE_HTML = 10


def load(name):
    with open(os.path.join(HERE, "data", name), encoding="utf-8") as f:
        return json.load(f)


DATA = load("posts.json")
CATS = {c[0]: {"id": c[0], "name": c[1], "slug": c[2], "parent": c[3]} for c in DATA["categories"]}
POSTS = sorted(DATA["posts"], key=lambda p: p["date"], reverse=True)
BY_ID = {p["id"]: p for p in POSTS}
CDATA = load("comments.json")
COMMENTS = [dict(c, status="approved") for c in CDATA["comments"]]
ACC = load("users.json")
USERS = {u["username"]: u for u in ACC["users"]}
PLANS = {p["id"]: p for p in ACC["plans"]}
LOCK = threading.Lock()
SESS = {}        # sid -> username (signed in)
PENDING = {}     # loginfailed token -> username
TXS = []         # payment attempts; never paid
NEXT = {"comment": 900, "tx": 5000}


# ---------- content: posts ----------
def a(url, text):
    return f'<a href="{html.escape(url)}">{text}</a>'


def link_sections(p):
    """[(header, [(prefix, [(url, anchor)])])] from a post's data; make-media.py uses it too."""
    secs = []
    for s in p.get("links", []):
        if "eps" in s:
            rows = [(f"قسمت {e}:", [(s["url"].format(e=e, q=q), q) for q in s["q"]]) for e in range(s["eps"][0], s["eps"][1] + 1)]
        else:
            rows = [(r[0], [tuple(x) for x in r[1]]) for r in s["rows"]]
        secs.append((s["h"], rows))
    if "ost" in p:
        o = p["ost"]
        rows = [(f"{t[0]} - {t[1]}", [(t[3], t[2])]) for t in o["tracks"]]
        rows.append(("دانلود آلبوم کامل", [(o["zip"], "آلبوم کامل (ZIP)")]))
        secs.append(("دانلود OST موسیقی متن", rows))
    return secs


def content_html(p):
    h = []
    if p.get("aired"):
        h.append(f'<p class="pro1">{p["aired"]}</p>')
    if p.get("update"):
        h.append(f'<p class="pro2">{p["update"]}</p>')
    h.append(f'<p>نام فارسی: {p["fa"]}</p>')
    h.append(f'<p>سال ساخت: <span id="sal">{p["year"]}</span></p>')
    h.append(f'<p>کشور: <span id="country">{COUNTRY_FA[p["country"]]}</span></p>')
    if p.get("episodes") and p["status"] != "movie":
        h.append(f'<p>تعداد قسمت ها: <span id="episo">{p["episodes"]}</span></p>')
    if p["status"] in STATUS_FA:
        h.append(f'<p>{STATUS_FA[p["status"]]}</p>')
    h.append(f'<p class="pro3">خلاصه داستان: {p["synopsis"]}</p>')
    h.append(f'<p>بازیگران: {p["cast"]}</p>')
    h.append(f'<p><img src="{p["poster"]}" alt="{p["fa"]}" /></p>')
    if p.get("trailer"):
        h.append(f'<p>تیزر رسمی: {a(p["trailer"], "تیزر رسمی")}</p>')
    for head, rows in link_sections(p):
        h.append(f"<h3>{head}</h3>")
        for prefix, links in rows:
            h.append(f"<p>{prefix} " + " | ".join(a(u, t) for u, t in links) + "</p>")
    return "\n".join(h)


def cat_link(host, cid):
    parts = []
    while cid:
        parts.insert(0, quote(CATS[cid]["slug"]).lower())
        cid = CATS[cid]["parent"]
    return f"https://{host}/category/" + "/".join(parts) + "/"


def post_link(host, p):
    return f"https://{host}/{p['slug']}/"


def post_json(p, host, embed):
    d = {"id": p["id"], "date": p["date"], "date_gmt": p["date"], "modified": p["date"], "slug": p["slug"],
         "status": "publish", "type": "post", "link": post_link(host, p), "title": {"rendered": p["title"]},
         "content": {"rendered": content_html(p), "protected": False},
         "author": 1, "featured_media": p["id"] * 10, "categories": p["categories"], "tags": [],
         "views": p["views"], "likes": p["likes"], "jetpack_featured_media_url": p["poster"],
         "yoast_head_json": {"title": p["title"], "og_image": [{"url": p["poster"], "type": "image/png"}]}}
    if embed:
        d["_embedded"] = {"author": [{"id": 1, "name": "admin", "slug": "admin"}],
                          "wp:featuredmedia": [{"id": p["id"] * 10, "media_type": "image", "source_url": p["poster"]}],
                          "wp:term": [[{"id": c, "link": cat_link(host, c), "name": CATS[c]["name"],
                                        "slug": quote(CATS[c]["slug"]).lower(), "taxonomy": "category"}
                                       for c in p["categories"]], []]}
    return d


def text_of(p):
    return " ".join([p["title"], p["fa"], p["synopsis"], p["cast"], STATUS_FA.get(p["status"], "")]
                    + [CATS[c]["name"] for c in p["categories"]]).lower()


def search(posts, q):
    terms = q.lower().split()
    return [p for p in posts if all(t in text_of(p) for t in terms)]


def in_cat(p, cid):
    for c in p["categories"]:
        while c:
            if c == cid:
                return True
            c = CATS[c]["parent"]
    return False


def wp_error(code, msg, status):
    return status, {"code": code, "message": msg, "data": {"status": status}}, {}


def paginate(items, q, default=10):
    try:
        page, per = int(q.get("page", "1")), int(q.get("per_page", str(default)))
    except ValueError:
        return None, None, wp_error("rest_invalid_param", "Invalid parameter(s): page", 400)
    if page < 1 or not 1 <= per <= 100:
        return None, None, wp_error("rest_invalid_param", "Invalid parameter(s): per_page", 400)
    pages = (len(items) + per - 1) // per
    if page > max(pages, 1):
        return None, None, wp_error("rest_post_invalid_page_number",
                                    "The page number requested is larger than the number of pages available.", 400)
    hdr = {"X-WP-Total": str(len(items)), "X-WP-TotalPages": str(pages)}
    return items[(page - 1) * per: page * per], hdr, None


def ids_param(v):
    return [int(x) for x in re.findall(r"\d+", v or "")]


def rest_posts(q, host, pid=None):
    embed = "_embed" in q
    if pid is not None:
        p = BY_ID.get(pid)
        return (200, post_json(p, host, embed), {}) if p else wp_error("rest_post_invalid_id", "Invalid post ID.", 404)
    posts = POSTS
    if q.get("include"):
        inc = ids_param(q["include"])
        posts = [BY_ID[i] for i in inc if i in BY_ID]
        if q.get("orderby") != "include":
            posts = sorted(posts, key=lambda p: p["date"], reverse=True)
    if q.get("slug"):
        slugs = q["slug"].split(",")
        posts = [p for p in posts if p["slug"] in slugs]
    if q.get("categories"):
        cs = set(ids_param(q["categories"]))
        posts = [p for p in posts if cs & set(p["categories"])]
    if q.get("search"):
        posts = search(posts, q["search"])
    page, hdr, err = paginate(posts, q)
    return err or (200, [post_json(p, host, embed) for p in page], hdr)


def top_posts(q, host):
    st = q.get("status", "all")
    posts = [p for p in POSTS if (not q.get("country") or p["country"] == q["country"]) and st in ("all", "", p["status"])]
    posts = sorted(posts, key=lambda p: p["views"], reverse=True)[: int(q.get("limit", "10") or 10)]
    return 200, [post_json(p, host, True) for p in posts], {}


# ---------- content: HTML pages ----------
def listing(host, title, posts, page, link_for):
    pages = max(1, (len(posts) + PER_PAGE_HTML - 1) // PER_PAGE_HTML)
    if page > pages:
        return 404, page_html("برگه پیدا نشد", "<p>متاسفانه برگه ای که دنبال آن بودید پیدا نشد.</p>"), {}
    items = []
    for p in posts[(page - 1) * PER_PAGE_HTML: page * PER_PAGE_HTML]:
        lk = html.escape(post_link(host, p))
        items.append(f'<article id="post-{p["id"]}" class="post"><a href="{lk}"><img src="{p["poster"]}" alt="" /></a>'
                     f'<h2 class="title"><a href="{lk}">{html.escape(p["title"])}</a></h2>'
                     f'<span id="like-{p["id"]}" class="like" onclick="likeThis({p["id"]});">{p["likes"]}</span></article>')
    if not items:
        items.append("<p>نتیجه ای یافت نشد.</p>")
    nav = [f'<a class="page-numbers" href="{html.escape(link_for(n))}">{n}</a>' if n != page else
           f'<span class="page-numbers current">{n}</span>' for n in range(1, pages + 1)]
    canon = f'<link rel="canonical" href="{html.escape(link_for(page))}" />'
    return 200, page_html(title, "\n".join(items) + '\n<div class="pagination">' + " ".join(nav) + "</div>", canon), {}


def page_html(title, body, head=""):
    return (f'<!DOCTYPE html>\n<html lang="fa-IR" dir="rtl"><head><meta charset="UTF-8" /><title>{html.escape(title)}</title>'
            f'{head}</head>\n<body>\n<h1>{html.escape(title)}</h1>\n{body}\n</body></html>\n')


def site_page(host, path, q):
    m = re.fullmatch(r"/(?:(category/.+?)/)?(?:page/(\d+)/?)?", path)
    if not m:
        return None
    catpath, page = m.group(1), int(m.group(2) or 1)
    if catpath is None:
        if "s" in q:
            s = q["s"]
            enc = quote_plus(s)
            return listing(host, f"نتایج جستجو برای: {s}", search(POSTS, s), page,
                           lambda n: f"https://{host}/page/{n}/?s={enc}" if n > 1 else f"https://{host}/?s={enc}")
        return listing(host, "آخرین مطالب", POSTS, page, lambda n: f"https://{host}/page/{n}/" if n > 1 else f"https://{host}/")
    slug = catpath.rstrip("/").split("/")[-1]
    cid = next((c for c in CATS if CATS[c]["slug"] == slug), None)
    posts = [p for p in POSTS if cid and in_cat(p, cid)]
    if not posts:
        return 404, page_html("برگه پیدا نشد", "<p>نوشته ای در این دسته نیست.</p>"), {}
    base = cat_link(host, cid)
    return listing(host, f"دسته: {CATS[cid]['name']}", posts, page, lambda n: f"{base}page/{n}/" if n > 1 else base)


# ---------- content: comments (wpDiscuz) ----------
def comment_json(c, host, embed):
    p = BY_ID[c["post"]]
    av = CDATA["avatar"]
    d = {"id": c["id"], "post": c["post"], "parent": c["parent"], "author": 0, "author_name": c["author"], "author_url": "",
         "date": c["date"], "date_gmt": c["date"], "content": {"rendered": f"<p>{html.escape(c['content'])}</p>\n"},
         "link": f"{post_link(host, p)}#comment-{c['id']}", "status": c["status"], "type": "comment",
         "author_avatar_urls": {"24": av, "48": av, "96": av}, "votes": c["votes"], "meta": []}
    if embed:
        d["_embedded"] = {"up": [{"id": p["id"], "link": post_link(host, p), "slug": p["slug"], "title": {"rendered": p["title"]},
                                  "yoast_head_json": {"og_image": [{"url": p["poster"]}]}}]}
        par = next((x for x in COMMENTS if x["id"] == c["parent"]), None)
        if par:
            d["_embedded"]["in-reply-to"] = [{"id": par["id"], "author_name": par["author"],
                                              "content": {"rendered": f"<p>{html.escape(par['content'])}</p>\n"}}]
    return d


def rest_comments(q, host):
    if q.get("status", "approve") != "approve":
        return wp_error("rest_forbidden_param", "Query parameter not permitted: status", 401)
    with LOCK:
        cs = [c for c in COMMENTS if c["status"] == "approved"]
    if q.get("post"):
        ps = set(ids_param(q["post"]))
        cs = [c for c in cs if c["post"] in ps]
    if q.get("parent"):
        cs = [c for c in cs if c["parent"] in ids_param(q["parent"])]
    cs.sort(key=lambda c: c["date"], reverse=q.get("order", "desc") != "asc")
    page, hdr, err = paginate(cs, q)
    if err:
        err[1]["code"] = "rest_comment_invalid_page_number"
    return err or (200, [comment_json(c, host, "_embed" in q) for c in page], hdr)


def add_comment(post, name, mail, text, parent):
    """Stores a new comment as pending (not listed until approved). Returns (comment, error)."""
    try:
        post, parent = int(post or 0), int(parent or 0)
    except ValueError:
        return None, "invalid"
    if post not in BY_ID:
        return None, "invalid_post"
    if not (text or "").strip() or not (name or "").strip():
        return None, "required"
    with LOCK:
        NEXT["comment"] += 1
        c = {"id": NEXT["comment"], "post": post, "parent": parent, "author": name.strip(), "email": mail or "",
             "date": time.strftime("%Y-%m-%dT%H:%M:%S"), "votes": 0, "content": text.strip(), "status": "hold"}
        COMMENTS.append(c)
    record("comments.jsonl", c)
    return c, None


def admin_ajax(f):
    act = f.get("action", "")
    if act == "wpdVoteOnComment":
        try:
            cid, vt = int(f.get("commentId", "0")), int(f.get("voteType", "0"))
        except ValueError:
            return 200, {"success": False, "data": "wc_msg_invalid_vote"}, {}
        with LOCK:
            c = next((x for x in COMMENTS if x["id"] == cid and x["status"] == "approved"), None)
            if not c or vt not in (1, -1):
                return 200, {"success": False, "data": "wc_comment_not_exists" if not c else "wc_msg_invalid_vote"}, {}
            c["votes"] = max(0, c["votes"] + vt)
            votes = c["votes"]
        record("votes.jsonl", {"commentId": cid, "voteType": vt, "postId": f.get("postId"), "votes": votes})
        return 200, {"success": True, "data": {"votes": str(votes), "buttonsStyle": "total", "curUserReaction": vt}}, {}
    if act == "wpdAddComment":
        parent = f.get("wc_comment_parent") or f.get("comment_parent") or f.get("parent") or "0"
        c, err = add_comment(f.get("postId"), f.get("wc_name"), f.get("wc_email"), f.get("wc_comment"), parent)
        if err:
            return 200, {"success": False, "data": "wc_msg_required_fields" if err == "required" else "wc_invalid_post"}, {}
        return 200, {"success": True, "data": {"new_comment_id": c["id"], "comment_author": c["author"], "held_moderate": 1,
                                              "message": "<div>دیدگاه شما ثبت شد و در انتظار تایید است.</div>"}}, {}
    return 400, "0", {}


def update_info():
    """The latest app version: stubs/out/update.json when a test or a try wrote it (re-read on each request), else data/update.json."""
    name = os.path.join(OUT, "update.json")
    with open(name if os.path.exists(name) else os.path.join(HERE, "data", "update.json"), encoding="utf-8") as fh:
        return json.load(fh)


# ---------- panel: sign-in and billing (always unpaid) ----------
def paid_days(user):
    """Days left: 0 unless a test wrote stubs/out/paid-users.json (re-read on every request)."""
    try:
        with open(os.path.join(OUT, "paid-users.json"), encoding="utf-8") as fh:
            paid = json.load(fh)
    except (OSError, ValueError):
        return 0
    if isinstance(paid, list):
        return 30 if user in paid else 0
    return int(paid.get(user, 0)) if isinstance(paid, dict) else 0


def cookies(h):
    return dict(kv.strip().split("=", 1) for kv in (h.headers.get("Cookie") or "").split(";") if "=" in kv)


def session_user(h):
    with LOCK:
        return SESS.get(cookies(h).get("PHPSESSID", ""))


def new_session(user, kill_others=False):
    sid = secrets.token_hex(16)
    with LOCK:
        if kill_others:
            for k in [k for k, v in SESS.items() if v == user]:
                del SESS[k]
        SESS[sid] = user
    return [f"PHPSESSID={sid}; path=/; secure; HttpOnly", f"prdl_uid={USERS[user]['id']}; path=/; secure"]


def login(f, h):
    u, pw = (f.get("username") or "").strip(), f.get("password") or ""
    xhr = h.headers.get("X-Requested-With") == "XMLHttpRequest"
    user = USERS.get(u)
    if not user or user["password"] != pw:
        return 200, {"status": "error", "message": "اطلاعات وارد شده صحیح نیست"}, {}
    if user.get("blocked"):
        return 200, {"status": "error", "message": "حساب کاربری شما مسدود شده است"}, {}
    kill = any(f.get(k) == "1" for k in ("kill_session", "close_sessions", "kill"))
    with LOCK:
        active = sum(1 for v in SESS.values() if v == u)
    if not kill and user.get("max_sessions") and active >= user["max_sessions"]:
        tok = secrets.token_hex(12)
        with LOCK:
            PENDING[tok] = u
        return 200, {"status": "error", "message": "تعداد نشست های همزمان شما به سقف مجاز رسیده است",
                     "redirect": f"https://prdl.ir/loginfailed/{tok}"}, {"Set-Cookie": [f"prdl_pending={tok}; path=/; secure"]}
    hdr = {"Set-Cookie": new_session(u, kill)}
    if not xhr:
        hdr["Location"] = h.base + "/panel/dashboard"
        return 302, page_html("انتقال", a(h.base + "/panel/dashboard", "داشبورد")), hdr
    return 200, {"status": "success", "message": "با موفقیت وارد شدید", "redirect": h.base + "/panel/dashboard"}, hdr


def login_failed(tok, q, f, h):
    with LOCK:
        u = PENDING.get(tok)
    if not u:
        return 404, page_html("یافت نشد", "<p>این پیوند معتبر نیست.</p>"), {}
    if "restart" in q:
        with LOCK:
            for k in [k for k, v in SESS.items() if v == u]:
                del SESS[k]
        return 200, page_html("نشست ها بسته شد", "<p>همه نشست های قبلی بسته شد.</p>"), {"Set-Cookie": [f"prdl_pending={tok}; path=/; secure"]}
    if "login" in q and h.command == "POST":
        if f.get("password") != USERS[u]["password"]:
            return 200, {"status": "error", "message": "اطلاعات وارد شده صحیح نیست"}, {}
        with LOCK:
            PENDING.pop(tok, None)
        return 200, {"status": "success", "redirect": h.base + "/panel/dashboard"}, {"Set-Cookie": new_session(u, True)}
    return 200, page_html("محدودیت نشست", f'<p>تعداد نشست های همزمان شما به سقف رسیده است.</p>{a("?restart", "بستن نشست های دیگر")}'), {}


def to_login(h, path):
    return 302, page_html("ورود", a(h.base + "/panel/login", "ورود به حساب کاربری (login)")), {
        "Location": f"{h.base}/panel/login?redirect={quote(path)}"}


def status_block(u):
    days = paid_days(u)
    state = "اشتراک فعال" if days > 0 else "اشتراک فعالی ندارید"
    rows = [f'<tr><td>{t["id"]}</td><td>{PLANS[t["plan"]]["title"]}</td><td>{t["amount"]}</td><td class="tx-status">پرداخت نشده</td></tr>'
            for t in TXS if t["user"] == u]
    if days > 0:
        rows.insert(0, f'<tr><td>-</td><td>اشتراک</td><td>-</td><td class="tx-status">پرداخت موفق</td></tr>')
    return (f'<div class="subscription-status"><p class="plan-state">{state}</p>'
            f'<p>روزهای باقی مانده: <span class="remaining-days">{days}</span> روز</p></div>'
            f'<table class="transactions"><tr><th>شماره</th><th>طرح</th><th>مبلغ</th><th>وضعیت</th></tr>{"".join(rows)}</table>')


def panel(path, q, f, h):
    u = session_user(h)
    if path == "/ProjectFiles/HttpRequests/client/login.php" and h.command == "POST":
        return login(f, h)
    m = re.fullmatch(r"/loginfailed/([A-Za-z0-9=]+)/?", path)
    if m:
        return login_failed(m.group(1), q, f, h)
    if path in ("/panel/login", "/panel/login/"):
        if h.command == "POST":
            return login(f, h)
        return 200, page_html("ورود به پنل کاربری", '<form method="post" action="/panel/login"><input name="username" />'
                              '<input name="password" type="password" /><button type="submit">ورود</button></form>'), {}
    if path == "/api/profile":
        user = USERS.get(h.headers.get("authuser", ""))
        if not user or user["password"] != h.headers.get("authpsw") or user.get("blocked"):
            return 401, {"status": False, "code": 401, "link": None, "result": None}, {}
        days, now = paid_days(user["username"]), int(time.time())
        sub = [{"status": True, "s_expire": now, "d_expire": now + days * 86400, "remaining": days}] if days else []
        return 200, {"status": True, "code": 200, "link": None, "result": [
            {"username": user["username"], "email": user["email"], "fullname": user["fullname"], "phone": user["phone"],
             "phone_verify": "1", "status": "active", "active_plan": days > 0, "sub": sub,
             "role": "administrator" if user.get("admin") else "subscriber"}]}, {}
    if path in ("/", "/panel", "/panel/"):
        return 302, "", {"Location": h.base + "/panel/dashboard"}
    if not path.startswith(("/panel/", "/ProjectFiles/", "/gateway/")):
        return None
    if not u:
        if path.endswith("subscription.php"):
            return 200, {"status": "error", "message": "لطفا ابتدا وارد شوید", "redirect": h.base + "/panel/login"}, {}
        return to_login(h, path)
    if path == "/panel/logout":
        with LOCK:
            SESS.pop(cookies(h).get("PHPSESSID", ""), None)
        return 302, "", {"Location": h.base + "/panel/login", "Set-Cookie": ["PHPSESSID=deleted; path=/; max-age=0"]}
    user = USERS[u]
    who = f'<p class="username">{u}</p>' + ('<p class="role">مدیر</p>' if user.get("admin") else "")
    if path in ("/panel/dashboard", "/panel/transactions"):
        return 200, page_html("داشبورد", who + status_block(u) + a(h.base + "/panel/buy", "خرید اشتراک")), {}
    if path == "/panel/buy":
        plans = "".join(f'<li>{p["title"]} - {p["price"]} تومان {a(h.base + "/panel/subscription/%d" % p["id"], "خرید")}</li>'
                        for p in PLANS.values())
        return 200, page_html("خرید اشتراک", who + status_block(u) + f"<ul>{plans}</ul>"), {}
    m = re.fullmatch(r"/panel/subscription/(\d+)/?", path)
    if m:
        plan = PLANS.get(int(m.group(1)))
        if not plan:
            return 404, page_html("یافت نشد", "<p>طرح پیدا نشد.</p>"), {}
        honey = "honey_" + hashlib.sha1(u.encode()).hexdigest()[:6]
        opts = "".join(f'<option value="{k}">{v}</option>' for k, v in ACC["gateways"].items())
        return 200, page_html(plan["title"], f'<form method="post" action="/ProjectFiles/HttpRequests/client/subscription.php?id={plan["id"]}">'
                              f'<input type="text" name="{honey}" value="" style="display:none" />'
                              f'<p>مبلغ: {plan["price"]} تومان</p><select name="gateway">{opts}</select>'
                              f'<input name="discount" /><button type="submit">پرداخت</button></form>'), {}
    if path == "/ProjectFiles/HttpRequests/client/subscription.php" and h.command == "POST":
        plan = PLANS.get(int(q["id"]) if q.get("id", "").isdigit() else 0)
        if not plan:
            return 200, {"status": "error", "message": "طرح نامعتبر است"}, {}
        if any(k.startswith("honey_") and v for k, v in f.items()):
            return 200, {"status": "error", "message": "درخواست نامعتبر"}, {}
        if f.get("gateway") not in ACC["gateways"]:
            return 200, {"status": "error", "message": "درگاه پرداخت نامعتبر است"}, {}
        with LOCK:
            NEXT["tx"] += 1
            TXS.append({"id": NEXT["tx"], "user": u, "plan": plan["id"], "amount": plan["price"], "status": "unpaid"})
        return 200, {"status": "success", "message": "در حال انتقال به درگاه پرداخت",
                     "redirect": f"https://prdl.ir/gateway/send/{NEXT['tx']}"}, {}
    m = re.fullmatch(r"/gateway/send/(\d+)/?", path)
    if m:
        tx = next((t for t in TXS if t["id"] == int(m.group(1)) and t["user"] == u), None)
        if not tx:
            return 404, page_html("یافت نشد", "<p>تراکنش پیدا نشد.</p>"), {}
        back = f"https://panel-site.example/panel/transactions?tx={tx['id']}&status=failed"
        return 200, page_html("درگاه پرداخت", f"<p>تراکنش {tx['id']} - مبلغ {tx['amount']} تومان</p>"
                              f"<p>پرداخت انجام نشد. (درگاه جایگزین: پرداختی تکمیل نمی شود)</p>{a(back, 'بازگشت به سایت')}"), {}
    return 404, page_html("یافت نشد", "<p>صفحه پیدا نشد.</p>"), {}


# ---------- media (files made by make-media.py) ----------
def media(h, host, path):
    m = re.fullmatch(r"/download/(\d+)/(.+)", path)
    if host == "rozup.ir" and m:
        return 302, "", {"Location": f"https://rozup.ir/dl/{m.group(1)}/{quote(m.group(2))}"}
    m = re.fullmatch(r"/redirect(/.+)", path)
    fp = os.path.normpath(os.path.join(MEDIA, host, (m.group(1) if m else path).lstrip("/")))
    if not fp.startswith(MEDIA + os.sep) or not os.path.isfile(fp):
        return None
    if m:
        return 302, "", {"Location": quote(m.group(1))}
    if host == "prdl.ir" and path.startswith("/dl/"):
        ok = False
        auth = h.headers.get("Authorization", "")
        if auth.startswith("Basic "):
            try:
                un, _, pw = base64.b64decode(auth[6:]).decode("utf-8").partition(":")
                ok = un in USERS and USERS[un]["password"] == pw and not USERS[un].get("blocked")
            except ValueError:
                pass
        if not ok:
            return 401, "Unauthorized", {"WWW-Authenticate": 'Basic realm="prdl"'}
    size = os.path.getsize(fp)
    ext = fp.rsplit(".", 1)[-1].lower()
    ctype = {"mp4": "video/mp4", "mp3": "audio/mpeg", "zip": "application/zip", "png": "image/png",
             "srt": "application/x-subrip", "vtt": "text/vtt"}.get(ext, "application/octet-stream")
    hdr = {"Content-Type": ctype, "Accept-Ranges": "bytes", "Last-Modified": h.date_time_string(os.path.getmtime(fp))}
    start, end, code = 0, size - 1, 200
    rng = h.headers.get("Range")
    if rng:
        r = re.fullmatch(r"bytes=(\d*)-(\d*)", rng.strip())
        if r and r.group(1):
            start, end = int(r.group(1)), min(int(r.group(2) or size - 1), size - 1)
        elif r and r.group(2):
            start = max(0, size - int(r.group(2)))
        if not r or start > end or start >= size:
            return 416, b"", {"Content-Range": f"bytes */{size}"}
        code = 206
        hdr["Content-Range"] = f"bytes {start}-{end}/{size}"
    with open(fp, "rb") as fh:
        fh.seek(start)
        return code, fh.read(end - start + 1), hdr


# ---------- telemetry ----------
def record(name, obj):
    os.makedirs(OUT, exist_ok=True)
    with LOCK, open(os.path.join(OUT, name), "a", encoding="utf-8") as fh:
        fh.write(json.dumps(obj, ensure_ascii=False) + "\n")


# ---------- HTTP plumbing ----------
class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    server_version = "standin/1"
    timeout = 30

    def setup(self):
        super().setup()
        if isinstance(self.connection, ssl.SSLSocket):
            self.connection.do_handshake()

    def parse_request(self):
        # raw UTF-8 in the request line (the JDK's HttpURLConnection sends it so) is percent-encoded first: bytes such
        # as 0x85 would otherwise count as whitespace when the line is split
        self.raw_requestline = re.sub(rb"[\x80-\xff]", lambda m: b"%%%02X" % m.group()[0], self.raw_requestline)
        return super().parse_request()

    def do_GET(self):
        self.handle_any()

    do_POST = do_GET

    def do_HEAD(self):
        self.handle_any(head=True)

    def form(self):
        n = int(self.headers.get("Content-Length") or 0)
        body = self.rfile.read(n) if n else b""
        ct = self.headers.get("Content-Type", "")
        if ct.startswith("multipart/"):
            msg = email.parser.BytesParser(policy=email.policy.HTTP).parsebytes(b"Content-Type: " + ct.encode() + b"\r\n\r\n" + body)
            return {p.get_param("name", header="content-disposition"): p.get_content() for p in msg.iter_parts()}
        if ct.startswith("application/json"):
            try:
                return {k: str(v) for k, v in json.loads(body or b"{}").items()}
            except (ValueError, AttributeError):
                return {}
        return {k: v[0] for k, v in parse_qs(body.decode("utf-8", "replace"), keep_blank_values=True).items()}

    def handle_any(self, head=False):
        pb, _, qb = (re.sub(r"^[a-zA-Z]+://[^/]+", "", self.path) or "/").partition("?")
        path = unquote(pb)
        q = {k: v[0] for k, v in parse_qs(qb, keep_blank_values=True).items()}
        host = (self.headers.get("Host") or "").split(":")[0].lower()
        host = host[4:] if host.startswith("www.") else host
        f = self.form() if self.command == "POST" else {}
        try:
            res = self.route(host, path, q, f)
        except Exception as e:  # a stand-in bug should show up as a 500, not a hang
            self.log_error("error: %r", e)
            res = (500, {"code": "internal_server_error", "message": str(e)}, {})
        self.reply(*(res or (404, page_html("یافت نشد", "<p>صفحه پیدا نشد.</p>"), {})), head=head)

    def route(self, host, path, q, f):
        if "rest_route" in q and path in ("/", "/index.php"):
            path = "/wp-json" + q.pop("rest_route")
        res = media(self, host, path) if self.command in ("GET", "HEAD") else None
        if res or host in PANEL and host != "profile.example" and path.startswith("/dl/"):
            return res
        if host in PANEL:
            self.base = "https://" + host
            return panel(path, q, f, self)
        if host not in CONTENT:
            return None
        path = path.rstrip("/") if path.startswith("/wp-json/") else path
        if self.command == "POST":
            if path == "/crash-report.php":
                record("crash-reports.jsonl", dict(f, _host=host))
                return 200, {"status": "success", "message": "Crash report saved"}, {}
            if path in ("/wp-json/app/v1/install-ping", "/install-tracker.php"):
                record("install-pings.jsonl", dict(f, _host=host, _path=path))
                return 200, {"status": "success"}, {}
            if path == "/wp-admin/admin-ajax.php":
                return admin_ajax(f)
            if path == "/wp-json/wp/v2/comments":
                c, err = add_comment(f.get("post"), f.get("author_name"), f.get("author_email"), f.get("content"), f.get("parent"))
                if err:
                    return wp_error("rest_comment_invalid_post_id" if err == "invalid_post" else "rest_comment_content_invalid",
                                    "Sorry, you are not allowed to create this comment.", 403 if err == "invalid_post" else 400)
                return 201, comment_json(c, host, False), {}
            return None
        m = re.fullmatch(r"/wp-json/wp/v2/posts(?:/(\d+))?", path)
        if m:
            return rest_posts(q, host, int(m.group(1)) if m.group(1) else None)
        if path == "/wp-json/wp/v2/comments":
            return rest_comments(q, host)
        if path == "/wp-json/custom/v1/top-posts":
            return top_posts(q, host)
        if path == "/wp-json/app/v1/update":
            return 200, update_info(), {}
        if path == "/wp-json/app/v1/contents":
            return 200, {"status": True, "contents": [post_json(p, host, True) for p in POSTS]}, {}
        if path.startswith("/wp-json/"):
            return wp_error("rest_no_route", "No route was found matching the URL and request method.", 404)
        res = site_page(host, path, q)
        if res:
            return res
        p = next((p for p in POSTS if path.strip("/") == p["slug"]), None)
        if p:
            return 200, page_html(p["title"], content_html(p)), {}
        return None

    def reply(self, code, body, hdr, head=False):
        if isinstance(body, (dict, list)):
            data, ctype = json.dumps(body, ensure_ascii=False).encode(), "application/json; charset=UTF-8"
        else:
            data = body if isinstance(body, bytes) else body.encode()
            ctype = "text/html; charset=UTF-8"
        self.send_response(code)
        hdr = dict(hdr)
        self.send_header("Content-Type", hdr.pop("Content-Type", ctype))
        self.send_header("Content-Length", str(len(data)))
        for k, v in hdr.items():
            for one in (v if isinstance(v, list) else [v]):
                self.send_header(k, one)
        self.end_headers()
        if not head:
            self.wfile.write(data)


def serve(port, tls):
    srv = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    srv.daemon_threads = True
    if tls:
        ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
        ctx.load_cert_chain(os.path.join(OUT, "standin.crt"), os.path.join(OUT, "standin.key"))
        srv.socket = ctx.wrap_socket(srv.socket, server_side=True, do_handshake_on_connect=False)
    threading.Thread(target=srv.serve_forever, daemon=True).start()
    return srv


if __name__ == "__main__":
    https_port = int(sys.argv[1]) if len(sys.argv) > 1 else 443
    http_port = int(sys.argv[2]) if len(sys.argv) > 2 else 80
    serve(https_port, True)
    serve(http_port, False)
    print(f"stand-in listening on 127.0.0.1:{https_port} (TLS) and :{http_port}", flush=True)
    threading.Event().wait()
