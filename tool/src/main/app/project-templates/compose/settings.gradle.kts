pluginManagement {
    repositories {
        gradlePluginPortal()
        google()
    }
}

rootProject.name = "compose-desktop"
