#!/bin/sh
# Starts the STAND-IN server (stubs/server.py, stand-in for the app's outside services) in the background if
# nothing listens on 443 yet: makes cert and media first if missing, waits until it answers. Pid in out/server.pid.
# Ports may be given: start.sh [https_port http_port] (default 443 80).
cd "$(dirname "$0")" || exit 1
HTTPS=${1:-443}; HTTP=${2:-80}
sh make-cert.sh || exit 1
[ -d out/media ] || python3 make-media.py >/dev/null || exit 1
up() { python3 -c "import http.client as h, ssl, sys
c = h.HTTPSConnection('127.0.0.1', int(sys.argv[1]), timeout=3, context=ssl.create_default_context(cafile='out/standin.crt'))
c.request('GET', '/wp-json/wp/v2/posts?per_page=1', headers={'Host': 'catalog.example'})
sys.exit(c.getresponse().status != 200)" "$HTTPS" 2>/dev/null; }
if ! up; then
  nohup python3 server.py "$HTTPS" "$HTTP" >> out/server.log 2>&1 &
  echo $! > out/server.pid
  i=0
  until up; do
    i=$((i + 1)); [ $i -gt 50 ] && { echo "stand-in did not start, see stubs/out/server.log" >&2; exit 1; }
    sleep 0.2
  done
fi
echo "stand-in up on 127.0.0.1:$HTTPS/$HTTP"
