# Deploys the agent on a Windows host and starts it, or finds it running (Windows PowerShell).
# The same steps and lines as agent.sh; the script is uploaded to the home folder and deletes itself.
Remove-Item -LiteralPath $PSCommandPath -ErrorAction SilentlyContinue
if ($PSVersionTable.PSEdition -eq 'Core') { '~POWERSHELL CORE'; exit 1 }
$ErrorActionPreference = 'Stop'

function Fail($message) { "Deploy failed: $message"; exit 1 }
function Sha256($path) { (Get-FileHash -Algorithm SHA256 -LiteralPath $path).Hash.ToLower() }
function Hold { while ($null -ne [Console]::In.ReadLine()) { } ; exit 0 }
function Alive($id) { $id -and (Get-Process -Id $id -ErrorAction SilentlyContinue) }

$arch = if ($env:PROCESSOR_ARCHITEW6432) { $env:PROCESSOR_ARCHITEW6432 } else { $env:PROCESSOR_ARCHITECTURE }
$platform = "Windows_$arch"
foreach ($name in 'cli_version', 'cli_sha256', 'cli_url', 'jbr_url', 'jbr_name', 'jbr_sha256') {
  Set-Variable -Name $name -Value (Get-Variable -Name "${name}_$platform" -ValueOnly -ErrorAction SilentlyContinue)
}
if (-not $cli_version -and -not $cli_path) { Fail "no agent for the platform $platform" }
if (-not $cache_dir) { $cache_dir = Join-Path $env:LOCALAPPDATA 'jetbrainsd-agent' }
New-Item -ItemType Directory -Force -Path (Join-Path $cache_dir 'download') | Out-Null

# Asks the daemon for the file at $url to be put at $path and checks it against $sha256
function Download($url, $path, $sha256) {
  if ($offline_mode -eq 'true') { Fail "$url is not in $cache_dir and the deploy is offline" }
  $free = (Get-PSDrive -Name (Get-Item -LiteralPath $cache_dir).PSDrive.Name).Free
  if ($free -lt [int64]$min_free_mb * 1MB) { Fail "less than $min_free_mb MB free in $cache_dir" }
  "~DOWNLOAD FILE $url $path"
  while ($true) {
    $line = [Console]::In.ReadLine()
    if ($null -eq $line) { Fail "no answer to the download of $url" }
    if ($line.TrimEnd() -eq "~END DOWNLOAD FILE $url") { break }
  }
  if ((Sha256 $path) -ne $sha256.ToLower()) {
    Remove-Item -LiteralPath $path
    '~REDEPLOY'
    exit 1
  }
}

# Puts the archive at $url ($sha256) unpacked into the folder $dir, unless it is there
function Install($url, $sha256, $dir) {
  if (Test-Path -LiteralPath $dir) { return }
  $archive = Join-Path $cache_dir "download\$sha256.tar.gz"
  if (-not ((Test-Path -LiteralPath $archive) -and ((Sha256 $archive) -eq $sha256.ToLower()))) { Download $url $archive $sha256 }
  Remove-Item -Recurse -Force -LiteralPath "$dir.tmp" -ErrorAction SilentlyContinue
  New-Item -ItemType Directory -Force -Path "$dir.tmp" | Out-Null
  tar.exe -xzf $archive -C "$dir.tmp"
  if ($LASTEXITCODE -ne 0) { Fail "cannot unpack $archive" }
  Move-Item -LiteralPath "$dir.tmp" -Destination $dir
  Remove-Item -LiteralPath $archive
}

# an agent that can be neither downloaded nor found in the cache stops nothing
if (-not $cli_path -and -not $cli_url -and -not (Test-Path -LiteralPath (Join-Path $cache_dir "agent\$cli_version"))) { Fail "no download of the agent $cli_version for the platform $platform" }
$pidFile = Join-Path $cache_dir 'agent.pid'
$resultFile = Join-Path $cache_dir 'agent.result'
$outFile = Join-Path $cache_dir 'agent.out'
$agentPid = if (Test-Path -LiteralPath $pidFile) { [int](Get-Content -LiteralPath $pidFile) }
if (Alive $agentPid) {
  if ($forceful_deploy -ne 'true' -and (Test-Path -LiteralPath $resultFile)) {
    'The agent is running'
    "~PID $agentPid"
    Get-Content -LiteralPath $resultFile
    Hold
  }
  'Stopping the running agent'
  taskkill.exe /T /F /PID $agentPid | Out-Null
}
Remove-Item -LiteralPath $pidFile, $resultFile, $outFile -ErrorAction SilentlyContinue

$agentDir = $cli_path
if (-not $agentDir) {
  $agentDir = Join-Path $cache_dir "agent\$cli_version"
  Install $cli_url $cli_sha256 $agentDir
}
$javaHome = $java_path
if (-not $javaHome) {
  if (-not $jbr_name) { Fail "no JRE for the platform $platform" }
  $jbrDir = Join-Path $cache_dir "jbr\$jbr_name"
  Install $jbr_url $jbr_sha256 $jbrDir
  $javaHome = @($jbrDir) + @(Get-ChildItem -LiteralPath $jbrDir -Directory | ForEach-Object FullName) |
              Where-Object { Test-Path -LiteralPath (Join-Path $_ 'bin\java.exe') } | Select-Object -First 1
  if (-not $javaHome) { Fail "no java in $jbrDir" }
}

$javaOpts = ''
if ($cli_debug_port) {
  $suspend = if ($cli_debug_suspend -eq 'true') { 'y' } else { 'n' }
  $javaOpts = "-agentlib:jdwp=transport=dt_socket,server=y,suspend=$suspend,address=$cli_debug_port"
}
$bytes = New-Object byte[] 16
[Security.Cryptography.RandomNumberGenerator]::Create().GetBytes($bytes)
$token = -join ($bytes | ForEach-Object { '{0:x2}' -f $_ })
"Starting the agent $agentDir"
# The agent is started through a batch file, outside the ssh session's job so that it outlives it
$runScript = Join-Path $cache_dir $run_script_name
Set-Content -LiteralPath $runScript -Encoding ASCII -Value @(
  '@echo off',
  "set `"JAVA_HOME=$javaHome`"",
  "set `"JAVA_OPTS=$javaOpts`"",
  "`"$agentDir\bin\agent.bat`" --rpc-port 0 --rest-port 0 --token $token --data-dir `"$cache_dir\data`" <NUL >`"$outFile`" 2>&1"
)
$agentPid = (Invoke-CimMethod -ClassName Win32_Process -MethodName Create -Arguments @{ CommandLine = "cmd.exe /c `"$runScript`"" }).ProcessId
Set-Content -LiteralPath $pidFile -Value $agentPid
"~PID $agentPid"
while ($true) {
  $result = Select-String -LiteralPath $outFile -Pattern '^~RESULT: ' -ErrorAction SilentlyContinue | Select-Object -First 1
  if ($result) { break }
  if (-not (Alive $agentPid)) {
    Get-Content -LiteralPath $outFile -ErrorAction SilentlyContinue
    Fail 'the agent exited'
  }
  Start-Sleep -Milliseconds 500
}
Set-Content -LiteralPath $resultFile -Value $result.Line
$result.Line
Hold
