/*
 * A JavaFX program whose one window shows a centred greeting, styled by a stylesheet loaded from
 * the same package as the class.
 */
package com.example.javafxapp;

import javafx.application.Application;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

public class App extends Application {
    @Override
    public void start(Stage stage) {
        Scene scene = new Scene(new StackPane(new Label("Hello World!")), 640, 480);
        // getResource looks for style.css next to App's class file; if it is absent the result is
        // null and toExternalForm throws.
        scene.getStylesheets().add(App.class.getResource("style.css").toExternalForm());
        stage.setScene(scene);
        stage.show();
    }

    public static void main(String[] args) {
        launch(args);
    }
}
