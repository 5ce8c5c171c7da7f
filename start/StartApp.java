// The app's start under Robolectric, its host here: `mvn -q test -Pstart`. Starts the backend
// stand-in with stubs/backend/sample-data.tsv on 127.0.0.1 (unless -Dwebservice_path names a
// running backend), opens the launcher SplashActivity, follows the screen it opens and prints the
// texts it shows, with a picture of it in target/NAME.png. -Dlogin=USER:PASSWORD types them on
// the login screen and follows on.
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.jalretia.easecode.d4udriver.R;
import com.jalretia.easecode.d4udriver.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Paths;

import backend.BackendServer;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        if (System.getProperty("webservice_path") == null) {
            BackendServer backend = BackendServer.start(0, Paths.get(System.getProperty("data", "stubs/backend/sample-data.tsv")));
            System.setProperty("webservice_path", "http://127.0.0.1:" + backend.port() + "/web-service/public/");
        }
        Robolectric.buildActivity(SplashActivity.class).setup();
        Activity screen = follow();
        String login = System.getProperty("login");
        if (login != null && screen.findViewById(R.id.btnLogin) != null) {
            ((TextView) screen.findViewById(R.id.txtUser)).setText(login.substring(0, login.indexOf(':')));
            ((TextView) screen.findViewById(R.id.txtPass)).setText(login.substring(login.indexOf(':') + 1));
            screen.findViewById(R.id.btnLogin).performClick();
            screen = follow();
        }
    }

    /** Opens the activity the app started last, lets its requests finish and prints its texts. */
    private static Activity follow() throws InterruptedException, IOException {
        Intent next = null;
        for (int i = 0; i < 100 && next == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent() == null) next = null; // a permission request
            Thread.sleep(50);
        }
        Activity screen = Robolectric.buildActivity(classOf(next), next).setup().get();
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("== " + screen.getClass().getSimpleName());
        View root = screen.getWindow().getDecorView();
        print(root, "");
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/" + screen.getClass().getSimpleName() + ".png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return screen;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classOf(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String shown = text.getText().length() > 0 ? text.getText().toString() : String.valueOf(text.getHint());
            if (!shown.equals("null")) System.out.println(indent + shown.replace("\n", "\n" + indent));
        } else if (view instanceof AdapterView && ((AdapterView<?>) view).getAdapter() != null) {
            AdapterView<?> list = (AdapterView<?>) view;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                System.out.println(indent + "- row " + (i + 1));
                print(list.getAdapter().getView(i, null, list), indent + "  ");
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
