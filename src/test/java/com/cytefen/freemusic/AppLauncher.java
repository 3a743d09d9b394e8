/*
 * A single test starts the app through AppTest.start and lets it run three more seconds. It then
 * lays out the window's decor view at a fixed 480 by 800 pixels and draws it into a bitmap. Native
 * graphics mode gives Robolectric's Canvas real pixels, so the PNG shows the actual screen. The
 * printed list comes from AppTest.texts, so hidden views are left out.
 */
package com.cytefen.freemusic;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command: the local server, MainActivity under Robolectric as its host, the start-up
 * requests answered, then the texts on screen printed and target/screen.png saved.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher extends AppTest {

	@Test
	public void launch() throws Exception {
		start();
		idle(3000);
		View root = activity.getWindow().getDecorView();
		// Exact specs make the layout independent of the emulated screen size and match the bitmap
		// created below.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap screen = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(screen));
		// The relative path resolves against the test run's working directory. try-with-resources
		// closes the file even if compress throws.
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("=== Texts on screen ===\n" + texts(root) + "=== saved target/screen.png ===");
	}
}
