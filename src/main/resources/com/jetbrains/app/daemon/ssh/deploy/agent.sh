# Deploys the agent on a Linux or macOS host and starts it, or finds it running (POSIX sh).
# The daemon sets the variables above and serves the lines that start with `~` (see SshDeploySession):
# it puts a requested file in place and answers `~END DOWNLOAD FILE <url>` on the input.
# After the result line the script waits on its input, keeping the connection open.
exec 2>&1
umask 077

log() { printf '%s\n' "$*"; }
fail() { log "Deploy failed: $*"; exit 1; }
sha256() { { sha256sum "$1" 2>/dev/null || shasum -a 256 "$1"; } | cut -d ' ' -f 1; }
hold() { exec cat >/dev/null; }
# A process that ended but was not reaped (a zombie) counts as gone
alive() { state=$(ps -o stat= -p "$1" 2>/dev/null) && [ "${state#Z}" = "$state" ]; }

platform="$(uname -s)_$(uname -m)"
for name in cli_version cli_sha256 cli_url jbr_url jbr_name jbr_sha256; do
  eval "$name=\${${name}_$platform:-}"
done
[ -n "$cli_version" ] || [ -n "$cli_path" ] || fail "no agent for the platform $platform"
[ -n "$cache_dir" ] || cache_dir="${XDG_CACHE_HOME:-$HOME/.cache}/jetbrainsd-agent"
mkdir -p "$cache_dir/download" || fail "cannot create $cache_dir"

# Asks the daemon for the file at $1 to be put at $2 and checks it against the sha256 $3
download() {
  [ "$offline_mode" = true ] && fail "$1 is not in $cache_dir and the deploy is offline"
  free_kb=$(df -Pk "$cache_dir" | awk 'NR == 2 { print $4 }')
  [ "$free_kb" -ge $((min_free_mb * 1024)) ] || fail "less than $min_free_mb MB free in $cache_dir"
  log "~DOWNLOAD FILE $1 $2"
  while :; do
    IFS= read -r line || fail "no answer to the download of $1"
    [ "$line" = "~END DOWNLOAD FILE $1" ] && break
  done
  if [ "$(sha256 "$2")" != "$3" ]; then
    rm -f "$2"
    log "~REDEPLOY"
    exit 1
  fi
}

# Puts the archive at the url $1 (sha256 $2) unpacked into the folder $3, unless it is there
install() {
  [ -d "$3" ] && return
  archive="$cache_dir/download/$2.tar.gz"
  [ -f "$archive" ] && [ "$(sha256 "$archive")" = "$2" ] || download "$1" "$archive" "$2"
  rm -rf "$3.tmp" && mkdir -p "$3.tmp" && tar -xzf "$archive" -C "$3.tmp" && mv "$3.tmp" "$3" || fail "cannot unpack $archive"
  rm -f "$archive"
}

# an agent that can be neither downloaded nor found in the cache stops nothing
[ -n "$cli_path" ] || [ -n "$cli_url" ] || [ -d "$cache_dir/agent/$cli_version" ] || fail "no download of the agent $cli_version for the platform $platform"
pid_file="$cache_dir/agent.pid"
result_file="$cache_dir/agent.result"
out_file="$cache_dir/agent.out"
agent_pid=$(cat "$pid_file" 2>/dev/null)
if [ -n "$agent_pid" ] && alive "$agent_pid"; then
  if [ "$forceful_deploy" != true ] && [ -f "$result_file" ]; then
    log "The agent is running"
    log "~PID $agent_pid"
    cat "$result_file"
    hold
  fi
  log "Stopping the running agent"
  kill "$agent_pid"
  for i in 1 2 3 4 5 6 7 8 9 10; do alive "$agent_pid" && sleep 1; done
  kill -9 "$agent_pid" 2>/dev/null
fi
rm -f "$pid_file" "$result_file" "$out_file"

agent_dir="$cli_path"
if [ -z "$agent_dir" ]; then
  agent_dir="$cache_dir/agent/$cli_version"
  install "$cli_url" "$cli_sha256" "$agent_dir"
fi
java_home="$java_path"
if [ -z "$java_home" ]; then
  [ -n "$jbr_name" ] || fail "no JRE for the platform $platform"
  install "$jbr_url" "$jbr_sha256" "$cache_dir/jbr/$jbr_name"
  for home in "$cache_dir/jbr/$jbr_name" "$cache_dir/jbr/$jbr_name"/* "$cache_dir/jbr/$jbr_name"/*/Contents/Home; do
    [ -x "$home/bin/java" ] && java_home="$home" && break
  done
  [ -n "$java_home" ] || fail "no java in $cache_dir/jbr/$jbr_name"
fi

java_opts=""
if [ -n "$cli_debug_port" ]; then
  suspend=n
  [ "$cli_debug_suspend" = true ] && suspend=y
  java_opts="-agentlib:jdwp=transport=dt_socket,server=y,suspend=$suspend,address=$cli_debug_port"
fi
token=$(od -An -N16 -tx1 /dev/urandom | tr -d ' \n')
log "Starting the agent $agent_dir"
JAVA_HOME="$java_home" JAVA_OPTS="$java_opts" nohup "$agent_dir/bin/agent" \
  --rpc-port 0 --rest-port 0 --token "$token" --data-dir "$cache_dir/data" </dev/null >"$out_file" 2>&1 &
agent_pid=$!
echo "$agent_pid" >"$pid_file"
log "~PID $agent_pid"
until grep '^~RESULT: ' "$out_file" >"$result_file" 2>/dev/null; do
  if ! alive "$agent_pid"; then
    cat "$out_file"
    rm -f "$result_file"
    fail "the agent exited"
  fi
  sleep 1
done
cat "$result_file"
hold
