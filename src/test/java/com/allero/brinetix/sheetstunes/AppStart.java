/*
 * Launches MainActivity, prints its title, the search field hint, the button label and every row
 * of the book list to standard output, then saves the rendered window as a PNG.
 */
package com.allero.brinetix.sheetstunes;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start command (see README): starts the launcher as Android does, prints what it shows and
 * writes a picture of the screen to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("Screen: " + activity.getTitle());
        System.out.println("Search field: " + ((EditText) activity.findViewById(R.id.searchTitle)).getHint());
        System.out.println("Button: " + ((Button) activity.findViewById(R.id.searchButton)).getText());
        ListView books = activity.findViewById(R.id.bookList);
        for (int i = 0; i < books.getCount(); i++) {
            System.out.println("Row " + (i + 1) + ": " + books.getItemAtPosition(i));
        }
        // setup() has already measured and laid out the decor view, so its width and height can
        // size the bitmap.
        View screen = activity.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        // The path is relative to the working directory, and FileOutputStream does not create
        // missing directories, so target must already exist.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            // PNG is lossless, so the quality argument 100 has no effect.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/start.png");
    }
}
