plugins {
    kotlin("jvm") version "1.9.23"
    id("org.jetbrains.compose") version "1.6.2"
}

group = "com.example"
version = "1.0"

repositories {
    mavenCentral()
    google()
}

dependencies {
    implementation(compose.desktop.currentOs)
}

compose.desktop {
    application {
        mainClass = "MainKt"
    }
}

tasks.jar {
    // The JARs the app runs on go beside its own, where conveyor.conf takes them from.
    doLast {
        project.copy {
            from(configurations.runtimeClasspath)
            into(destinationDirectory)
        }
    }
}
