/*
 * Robolectric tests that drive a crash handler and its report screen end to end. Each test resets
 * the handler singleton and its static fields, installs a recording default handler and an
 * exit-refusing security manager, and then lets a real thread throw so the handler builds a
 * report, may write it to a file, starts the report screen and exits. The intent captured from the
 * application shadow carries the report in its "error" extra, which tests inspect or feed back
 * into the screen. tearDown must run afterwards, because the security manager and the default
 * handler are JVM-wide.
 */
package com.DorbeMex.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.ContextWrapper;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Collects throwables that reach the handler installed in setUp, which is the one the crash
     * handler replaces; staying empty shows the crash handler did not delegate.
     */
    private final List<Throwable> replaced = new ArrayList<>();
    /**
     * Exit statuses in call order; for example [1] means exactly one exit, with status 1.
     */
    private final List<Integer> exits = new ArrayList<>();
    private Thread.UncaughtExceptionHandler before;

    @Before
    public void setUp() throws Exception {
        // The handler is a singleton that keeps its first context; each test has a new Application.
        Field instance = MyUncaughtExceptionHandler.class.getDeclaredField("myUncaughtExceptionHandler");
        // The singleton field is private and static, so access must be forced before setting it to
        // null.
        instance.setAccessible(true);
        instance.set(null, null);
        MyUncaughtExceptionHandler.ExceptionFilepath = "";
        // Static state would otherwise carry over from an earlier test.
        UncaughtExceptionActivity.启动Activity = null;
        // Saved before replacing so tearDown can restore the JVM's previous handler.
        before = Thread.getDefaultUncaughtExceptionHandler();
        // Like Android's default handler, the replaced one ends the process.
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
            replaced.add(throwable);
            // Status 10 tells this path apart from the crash handler's own exit status 1 in the
            // assertions.
            System.exit(10);
        });
        // System.exit is recorded and refused, so the test JVM lives on.
        System.setSecurityManager(new SecurityManager() {
            // Every other permission is allowed, including removing this manager again in
            // tearDown.
            @Override public void checkPermission(Permission permission) {}
            @Override public void checkExit(int status) {
                exits.add(status);
                // Throwing refuses the exit, so the code that called System.exit stops at that
                // point instead of ending the JVM.
                throw new SecurityException("exit " + status);
            }
        });
    }

    @After
    public void tearDown() {
        // checkPermission allows this reset, so the manager can be removed first.
        System.setSecurityManager(null);
        Thread.setDefaultUncaughtExceptionHandler(before);
    }

    /** Lets a real thread throw an exception with a cause; returns the intent the handler started. */
    private Intent crash() throws InterruptedException {
        // A real thread is needed so the exception goes uncaught and reaches the default handler.
        Thread thread = new Thread(() -> {
            throw new IllegalStateException("boom", new ArithmeticException("root cause"));
        });
        thread.start();
        // The handler runs on the crashing thread before it ends, so after join the started
        // activity has been recorded.
        thread.join();
        // Pops the recorded intent, so each crash call consumes exactly one start.
        return shadowOf(app).getNextStartedActivity();
    }

    private UncaughtExceptionActivity openScreen() throws InterruptedException {
        // init must come before the crash so the handler is installed when the thread throws.
        MyUncaughtExceptionHandler.getInstance(app).init();
        return Robolectric.buildActivity(UncaughtExceptionActivity.class, crash()).setup().get();
    }

    /**
     * No installed package has this name, so lookups by it fail.
     */
    private static ContextWrapper unknownPackage(Application app) {
        return new ContextWrapper(app) {
            @Override public String getPackageName() { return "no.such.app"; }
        };
    }

    @Test
    public void installBecomesDefaultHandlerAndKeepsFirstContext() throws Exception {
        MyUncaughtExceptionHandler handler = MyUncaughtExceptionHandler.getInstance(app);
        handler.init();
        assertSame(handler, Thread.getDefaultUncaughtExceptionHandler());
        // A second call with another context returns the same object, and the report below still
        // names the real package, which shows the first context is kept.
        assertSame(handler, MyUncaughtExceptionHandler.getInstance(unknownPackage(app)));
        assertTrue(crash().getStringExtra("error").contains("应用包名 = com.DorbeMex.activity\n"));
    }

    @Test
    public void crashOpensScreenInNewTaskWithReportAndExits() throws Exception {
        MyUncaughtExceptionHandler.getInstance(app).init();
        Intent intent = crash();
        assertEquals(UncaughtExceptionActivity.class.getName(), intent.getComponent().getClassName());
        // Masked because other flags may be set as well.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        String report = intent.getStringExtra("error");
        for (String part : new String[] {"<==========应用信息==========>", "版本名 = 1.0\n", "版本号 = 1\n",
                "最小SDK版本 = 24\n", "目标SDK版本 = 34\n", "崩溃时间 = ", "<==========设备信息==========>",
                "\nMODEL = ", "\nSUPPORTED_ABIS = [", "<==========崩溃信息==========>",
                "java.lang.IllegalStateException: boom", "Caused by: java.lang.ArithmeticException: root cause",
                "\njava.lang.ArithmeticException: root cause"}) {
            assertTrue(part, report.contains(part));
        }
        assertFalse(report.contains("= null\n"));
        // The handler ended the process itself with status 1 and never delegated.
        assertEquals(Arrays.asList(1), exits);
        assertTrue(replaced.isEmpty());
    }

    @Test
    public void failedPackageLookupAddsErrorLine() throws Exception {
        MyUncaughtExceptionHandler.getInstance(unknownPackage(app)).init();
        String report = crash().getStringExtra("error");
        assertTrue(report.contains("\nerror = 记录版本信息失败！"));
        // When the lookup fails, the report carries the error line in place of the package line.
        assertFalse(report.contains("应用包名"));
    }

    @Test
    public void reportFileMakesMissingFoldersOverwritesOldFileAndFillsFolder() throws Exception {
        File file = new File(tmp.getRoot(), "a/b/crash.txt");
        MyUncaughtExceptionHandler.ExceptionFilepath = file.getPath();
        MyUncaughtExceptionHandler.getInstance(app).init();
        // The a/b folders do not exist beforehand, so passing shows they are created.
        assertEquals(crash().getStringExtra("error"), Files.readString(file.toPath()));
        // The old content is 30000 characters, longer than any report, so equality proves the file
        // is truncated rather than written over in place.
        Files.writeString(file.toPath(), "old".repeat(10000));
        assertEquals(crash().getStringExtra("error"), Files.readString(file.toPath()));

        File folder = tmp.newFolder("logs");
        MyUncaughtExceptionHandler.ExceptionFilepath = folder.getPath();
        String report = crash().getStringExtra("error");
        // Takes the text after the time label up to the end of its line; the log file name must
        // embed exactly that string.
        String time = report.split("崩溃时间 = ")[1].split("\n")[0];
        File[] logs = folder.listFiles();
        assertEquals(1, logs.length);
        assertEquals("崩溃异常——" + time + ".log", logs[0].getName());
        assertEquals(report, Files.readString(logs[0].toPath()));
    }

    @Test
    public void failedWriteGoesToReplacedHandlerAndScreenStillOpens() throws Exception {
        // The parent "folder" is a regular file, so the write must fail.
        MyUncaughtExceptionHandler.ExceptionFilepath = tmp.newFile("plain").getPath() + "/crash.log";
        MyUncaughtExceptionHandler.getInstance(app).init();
        Intent intent = crash();
        assertEquals(1, replaced.size());
        assertEquals("boom", replaced.get(0).getMessage());
        assertTrue(intent.getStringExtra("error").contains("boom"));
        // The refused exit inside the replaced handler throws back out through the crash handler,
        // so status 1 is never recorded.
        assertEquals(Arrays.asList(10), exits);
    }

    @Test
    public void screenShowsSelectableReportScrollingBothWaysBelowActionBar() throws Exception {
        UncaughtExceptionActivity activity = openScreen();
        assertEquals("应用崩溃", activity.getTitle().toString());
        assertTrue(activity.getActionBar().isShowing());
        // Without the overlay feature the content is laid out below the action bar, which the
        // location check then confirms.
        assertFalse(activity.getWindow().hasFeature(Window.FEATURE_ACTION_BAR_OVERLAY));
        View content = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // Expected nesting: a ScrollView holds a HorizontalScrollView, which holds the report
        // TextView.
        TextView text = (TextView) ((HorizontalScrollView) ((ScrollView) content).getChildAt(0)).getChildAt(0);
        assertEquals(activity.getIntent().getStringExtra("error"), text.getText().toString());
        assertTrue(text.isTextSelectable());
        int[] location = new int[2];
        content.getLocationInWindow(location);
        assertTrue(activity.getActionBar().getHeight() > 0);
        assertTrue(location[1] >= activity.getActionBar().getHeight());
    }

    @Test
    public void copyPutsReportOnClipboardAndRestartIsAbsentWithoutActivity() throws Exception {
        UncaughtExceptionActivity activity = openScreen();
        Menu menu = shadowOf(activity).getOptionsMenu();
        // Item 0 is the restart item, which is absent while 启动Activity is null.
        assertNull(menu.findItem(0));
        assertEquals("复制", menu.findItem(1).getTitle().toString());
        assertTrue(shadowOf(activity).clickMenuItem(1));
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        assertEquals(activity.getIntent().getStringExtra("error"), clipboard.getText().toString());
        assertEquals("已复制！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void restartStartsSetActivityInNewTaskAndExits() throws Exception {
        // Set before the crash so that whatever the screen learns about it must travel in the
        // crash intent.
        UncaughtExceptionActivity.启动Activity = Robolectric.buildActivity(Activity.class).get();
        MyUncaughtExceptionHandler.getInstance(app).init();
        Intent crashed = crash();
        // The screen runs in a new process, where the field is unset.
        UncaughtExceptionActivity.启动Activity = null;
        UncaughtExceptionActivity activity = Robolectric.buildActivity(UncaughtExceptionActivity.class, crashed).setup().get();
        assertEquals("重启", shadowOf(activity).getOptionsMenu().findItem(0).getTitle().toString());
        // Drops the exit recorded by the crash so that only the restart's exit is counted.
        exits.clear();
        // The restart item ends with an exit, which the security manager refuses by throwing.
        assertThrows(SecurityException.class, () -> shadowOf(activity).clickMenuItem(0));
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(Activity.class.getName(), restart.getComponent().getClassName());
        // Compared without a mask: NEW_TASK must be the only flag.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, restart.getFlags());
        assertEquals(Arrays.asList(1), exits);
    }
}
