/*
 * A minimal Compose for Desktop program that opens one window showing a greeting.
 */
import androidx.compose.material.Text
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application

fun main() = application {
    Window(onCloseRequest = ::exitApplication, title = "Template App") {
        Text("Hello, World!")
    }
}
