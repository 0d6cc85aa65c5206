#!/bin/bash
# Starts, stops and provisions the stand-in XMPP server (Debian prosody 0.12, see
# prosody.cfg.lua next to this script) on loopback, as a background daemon.
#   stubs/prosody/start.sh                 start (no-op when already running)
#   stubs/prosody/start.sh stop            stop it
#   stubs/prosody/start.sh register U P    create user U@localhost with password P
#   stubs/prosody/start.sh delete U        remove user U@localhost
# Runtime files (pid, data, logs) go to $XMPP_STUB_DIR, default /tmp/xmpp-stub.
# The service stand-in's components connect to 127.0.0.1:5347 as services.localhost and the
# transports <name>.localhost, secret "standin".
set -e
here=$(cd "$(dirname "$0")" && pwd)
config="$here/prosody.cfg.lua"
XMPP_STUB_DIR=${XMPP_STUB_DIR:-/tmp/xmpp-stub}
export XMPP_STUB_DIR
mkdir -p "$XMPP_STUB_DIR/data" "$XMPP_STUB_DIR/certs"
pidfile="$XMPP_STUB_DIR/prosody.pid"

running() {
    [ -f "$pidfile" ] && kill -0 "$(cat "$pidfile" 2>/dev/null)" 2>/dev/null
}

case "${1:-start}" in
start)
    if running; then
        echo "prosody already running (pid $(cat "$pidfile"))"
        exit 0
    fi
    prosody --config "$config" -D
    # Wait until the client port answers.
    i=0
    while [ $i -lt 50 ]; do
        if [ -s "$pidfile" ] && (exec 3<>/dev/tcp/127.0.0.1/5222) 2>/dev/null; then
            echo "prosody started (pid $(cat "$pidfile"))"
            exit 0
        fi
        i=$((i + 1))
        sleep 0.2
    done
    echo "prosody did not start; see $XMPP_STUB_DIR/prosody.err" >&2
    exit 1
    ;;
stop)
    if running; then
        kill "$(cat "$pidfile")"
        i=0
        while running && [ $i -lt 50 ]; do i=$((i + 1)); sleep 0.1; done
    fi
    echo "prosody stopped"
    ;;
register)
    [ -n "$2" ] && [ -n "$3" ] || { echo "usage: $0 register USER PASSWORD" >&2; exit 2; }
    prosodyctl --config "$config" register "$2" localhost "$3"
    ;;
delete)
    [ -n "$2" ] || { echo "usage: $0 delete USER" >&2; exit 2; }
    prosodyctl --config "$config" deluser "$2@localhost"
    ;;
*)
    echo "usage: $0 [start|stop|register USER PASSWORD|delete USER]" >&2
    exit 2
    ;;
esac
