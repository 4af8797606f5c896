package hydraulic.conveyor.tasks.win

import hydraulic.conveyor.config.views.AppConfig

import java.net.URI

/** The name of the .appinstaller file that [AppInstallerTask] writes to the site, e.g. "my-app.appinstaller". */
fun appInstallerFileName(appConfig: AppConfig): String = "${appConfig.fsname}.appinstaller"

/** The absolute URL the .appinstaller file is served from, in the site's packages directory. */
fun appInstallerFileURL(appConfig: AppConfig): URI = appConfig.site.packagesDirectoryURL(appInstallerFileName(appConfig))
