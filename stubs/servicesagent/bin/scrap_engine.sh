#!/bin/sh
# STAND-IN for scrap_engine.sh, the launcher of the Facebook scraper processes.
#   scrap_engine.sh -c<coreHost> -h<host> -p<port> -u<checkUrl> start : starts a scraper stand-in
#     (ScraperStandIn of this stubs module) on host:port, exit 0 once it answers /scraper/status;
#   scrap_engine.sh -p<port> stop : stops the scraper started on that port, exit 1 if none runs.
here=$(cd "$(dirname "$0")/.." && pwd)
run="${SCRAP_ENGINE_RUN:-${TMPDIR:-/tmp}/scrap_engine}"
host=localhost
port=
action=
for arg in "$@"; do
  case "$arg" in
    -h*) host="${arg#-h}" ;;
    -p*) port="${arg#-p}" ;;
    -c*|-u*) ;;
    start|stop) action="$arg" ;;
    *) echo "unknown argument $arg" >&2; exit 2 ;;
  esac
done
[ -n "$port" ] || { echo "no port given" >&2; exit 2; }
mkdir -p "$run"
pidfile="$run/$port.pid"
case "$action" in
  start)
    if [ -f "$pidfile" ] && kill -0 "$(cat "$pidfile")" 2>/dev/null; then
      echo "a scraper already runs on port $port" >&2; exit 1
    fi
    java -cp "$here/target/classes" com.fenrerex.mediacentric.stubs.servicesagent.ScraperStandIn "$port" "$host" \
      </dev/null >"$run/$port.log" 2>&1 &
    echo $! >"$pidfile"
    for i in $(seq 1 50); do
      curl -sf --max-time 1 -o /dev/null "http://$host:$port/scraper/status" && exit 0
      kill -0 "$(cat "$pidfile")" 2>/dev/null || break
      sleep 0.2
    done
    kill "$(cat "$pidfile")" 2>/dev/null; rm -f "$pidfile"
    echo "scraper did not start on port $port" >&2; exit 1 ;;
  stop)
    [ -f "$pidfile" ] || { echo "no scraper on port $port" >&2; exit 1; }
    kill "$(cat "$pidfile")" 2>/dev/null; rc=$?
    rm -f "$pidfile"; exit $rc ;;
  *) echo "usage: scrap_engine.sh -c<core> -h<host> -p<port> -u<url> start | -p<port> stop" >&2; exit 2 ;;
esac
