# Installs the app from its download site. The package is self signed, so its certificate is trusted first (this asks
# for administrator rights once), then Windows installs the package through its .appinstaller file, which also keeps
# it up to date.
$ErrorActionPreference = "Stop"
$ProgressPreference = "SilentlyContinue"

# BEGIN VARS
$CertName = "CN=Example"
$FSName = "example"
$PackageName = "com.example.app"
$Site = "https://example.com/downloads"
# END VARS

if (-not (Get-ChildItem Cert:\LocalMachine\TrustedPeople | Where-Object { $_.Subject -eq $CertName })) {
    $CertFile = Join-Path $env:TEMP "$FSName.crt"
    Invoke-WebRequest -UseBasicParsing -Uri "$Site/$FSName.crt" -OutFile $CertFile
    Write-Host "Trusting the certificate of $CertName ..."
    $Import = "Import-Certificate -FilePath '$CertFile' -CertStoreLocation Cert:\LocalMachine\TrustedPeople"
    Start-Process powershell.exe -Verb RunAs -Wait -ArgumentList "-NoProfile", "-Command", $Import
    Remove-Item $CertFile
}

Write-Host "Installing $PackageName ..."
Add-AppxPackage -AppInstallerFile "$Site/$FSName.appinstaller"

# BEGIN LAUNCH
Start-Process ((Get-AppxPackage $PackageName)[0].InstallLocation + "\app.exe")
# END LAUNCH
