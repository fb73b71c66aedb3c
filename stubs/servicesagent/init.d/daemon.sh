# STAND-IN init script body, sourced by the init.d stand-ins with NAME set: the "daemon" is a
# placeholder process whose pid file tells whether the service runs.
# start/stop/restart/status(0 running, 3 stopped)/reset (= restart); other actions exit 2.
run="${SERVICE_RUN:-${TMPDIR:-/tmp}/servicesagent-init}"
mkdir -p "$run"
pidfile="$run/$NAME.pid"
running() { [ -f "$pidfile" ] && kill -0 "$(cat "$pidfile")" 2>/dev/null; }
do_start() {
  running && return 0
  nohup sleep 2147483647 </dev/null >/dev/null 2>&1 &
  echo $! >"$pidfile"
}
do_stop() {
  running && kill "$(cat "$pidfile")"
  rm -f "$pidfile"
}
case "$1" in
  start) do_start ;;
  stop) do_stop ;;
  restart|reset) do_stop; do_start ;;
  status) if running; then echo "$NAME is running"; else echo "$NAME is not running"; exit 3; fi ;;
  *) echo "Usage: $NAME {start|stop|restart|reset|status}" >&2; exit 2 ;;
esac
