/*
 * Drives the real windows in tests, as a user does. The test thread is the SWT thread: a test
 * registers its steps with whenShell / answerMessage / chooseFile before it starts the window
 * whose open() blocks, and each step runs from the event loop once its window shows. Message
 * boxes and file dialogs are native GTK dialogs, which SWT does not list among its shells, so
 * they are found among GTK's top-level windows and answered through GTK.
 */
package galveRen.gui;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.internal.C;
import org.eclipse.swt.internal.gtk.GTK;
import org.eclipse.swt.internal.gtk.OS;
import org.eclipse.swt.internal.gtk3.GTK3;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.swt.widgets.Widget;

import galveRen.DataStore;

public class GuiTestSupport {

	/** The title of the main window (followed by the PDT's path once it has one). */
	public static final String MAIN = "Platform Description Table (PDT) Editor";

	/** The feature flags that Launcher.main reads from the working folder at start. */
	public static final File CONFIG = new File("config.txt");

	/** A step that finds nothing within this time fails the test and closes every window. */
	private static final int STEP_TIMEOUT_MS = 20000;
	private static final int POLL_MS = 50;

	private static final List<Throwable> failures = new ArrayList<Throwable>();

	/** The texts of a message box once it has been answered. */
	public static class Message {
		public String title;
		public String message;

		public boolean shown() {
			return title != null;
		}
	}

	/** A part of a test that may throw. */
	public interface Body {
		void run() throws Exception;
	}

	public static Display display() {
		return Display.getDefault();
	}

	/**
	 * Launcher keeps what it parsed in static fields, and DataStore the run type, execution
	 * environment and external info it was given: each start begins as a new process does.
	 */
	public static void freshStart() throws Exception {
		for (Field f : Launcher.class.getDeclaredFields()) {
			if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
				f.setAccessible(true);
				f.set(null, f.getType() == boolean.class ? (Object) f.getName().equals("_loadGUI") : null);
			}
		}
		DataStore ds = DataStore.getInstance();
		ds.clearData();
		ds.setRunType(DataStore.RunType.STAND_ALONE);
		ds.setFdkExecutionEnv(null);
		Field info = DataStore.class.getDeclaredField("_externalInfo");
		info.setAccessible(true);
		info.set(ds, null);
	}

	/** Starts the editor on the given PDT file (null: a new PDT) and runs the registered steps. */
	public static void start(String path) {
		Launcher.main(path == null ? new String[0] : new String[] { "INPUT_PDT_PATH=" + path });
		assertNoFailures();
	}

	/**
	 * Runs the body with config.txt holding the lines. Other helpers run tests in the same
	 * folder: the file is deleted afterwards, and a step may delete it as soon as the window shows.
	 */
	public static void withConfig(String lines, Body body) throws Exception {
		Files.write(CONFIG.toPath(), lines.getBytes(StandardCharsets.US_ASCII));
		try {
			body.run();
		}
		finally {
			CONFIG.delete();
		}
	}

	/** The version that Properties.txt on the class path gives. */
	public static String version() throws Exception {
		Properties properties = new Properties();
		try (InputStream in = GuiTestSupport.class.getResourceAsStream("/Properties.txt")) {
			properties.load(in);
		}
		return properties.getProperty("Version");
	}

	/** The PDT tree of the main window. */
	public static Tree tree(Shell shell) {
		return find(shell, Tree.class, null);
	}

	/** Closes the main window, agreeing to lose the changes; returns the question once answered. */
	public static Message closeModified(Shell shell) {
		Message closing = answerMessage("OK");
		shell.close();
		return closing;
	}

	/**
	 * Runs action on the first visible shell whose title contains titlePart, once the shell's
	 * open() has returned (its event loop runs), since open() lays the shell out after showing it.
	 */
	public static void whenShell(final String titlePart, final Consumer<Shell> action) {
		poll("window '" + titlePart + "'", new Poller() {
			public boolean tryStep() {
				if (insideShellOpen())
					return false;
				for (Shell shell : display().getShells()) {
					if (!shell.isDisposed() && shell.isVisible() && shell.getText().contains(titlePart)) {
						action.accept(shell);
						return true;
					}
				}
				return false;
			}
		});
	}

	/** Answers the next message box with the button of that label ("OK", "Yes", "No", "Cancel"). */
	public static Message answerMessage(final String button) {
		final Message result = new Message();
		poll("message box", new Poller() {
			public boolean tryStep() {
				long dialog = findGtkWindow("GtkMessageDialog");
				if (dialog == 0)
					return false;
				result.title = stringProperty(dialog, "text");
				result.message = stringProperty(dialog, "secondary-text");
				long handle = findButton(dialog, button);
				if (handle == 0)
					throw new AssertionError("No button '" + button + "' in the message box '" + result.title + "'");
				OS.g_signal_emit_by_name(handle, "clicked\0".getBytes());
				return true;
			}
		});
		return result;
	}

	/** Picks path in the next file dialog: an existing file to open, or the name to save. */
	public static void chooseFile(final String path) {
		poll("file dialog", new Poller() {
			public boolean tryStep() {
				long dialog = findGtkWindow("GtkFileChooserDialog");
				if (dialog == 0)
					return false;
				java.io.File file = new java.io.File(path).getAbsoluteFile();
				choose(dialog, file);
				activateWhenChosen(dialog, file, 20);
				return true;
			}
		});
	}

	/** Answers the next file dialog with its Cancel button. */
	public static void cancelFile() {
		poll("file dialog", new Poller() {
			public boolean tryStep() {
				long dialog = findGtkWindow("GtkFileChooserDialog");
				if (dialog == 0)
					return false;
				OS.g_signal_emit_by_name(findButton(dialog, "Cancel"), "clicked\0".getBytes());
				return true;
			}
		});
	}

	/**
	 * An existing file: set_uri changes to its folder itself (changing the folder first reloads it
	 * and loses the selection). A new name: the folder, then the name.
	 */
	private static void choose(long dialog, java.io.File file) {
		if (file.exists())
			GTK3.gtk_file_chooser_set_uri(dialog, (file.toURI().toString() + "\0").getBytes());
		else {
			GTK3.gtk_file_chooser_set_current_folder_uri(dialog, (file.getParentFile().toURI().toString() + "\0").getBytes());
			GTK.gtk_file_chooser_set_current_name(dialog, (file.getName() + "\0").getBytes());
		}
	}

	/**
	 * GTK loads a folder later and may then select another row: the dialog is activated only once
	 * it reports the chosen file, which is chosen again until it does.
	 */
	private static void activateWhenChosen(final long dialog, final java.io.File file, final int triesLeft) {
		display().timerExec(200, new Runnable() {
			public void run() {
				long uri = GTK3.gtk_file_chooser_get_uri(dialog);
				String chosen = cString(uri);
				if (uri != 0)
					OS.g_free(uri);
				if (!file.toPath().toUri().toString().equals(chosen) && triesLeft > 0) {
					choose(dialog, file);
					activateWhenChosen(dialog, file, triesLeft - 1);
					return;
				}
				GTK3.gtk_window_activate_default(dialog);
			}
		});
	}

	/** Sends what a click sends: check boxes and radio buttons toggle first. */
	public static void click(Widget widget) {
		if (widget instanceof Button && (widget.getStyle() & (SWT.CHECK | SWT.RADIO)) != 0)
			((Button) widget).setSelection(!((Button) widget).getSelection());
		if (widget instanceof MenuItem && (widget.getStyle() & (SWT.CHECK | SWT.RADIO)) != 0)
			((MenuItem) widget).setSelection(!((MenuItem) widget).getSelection());
		widget.notifyListeners(SWT.Selection, new Event());
	}

	/** Selects the rows as a click does. */
	public static void select(Tree tree, TreeItem... items) {
		tree.setSelection(items);
		Event e = new Event();
		e.item = items[0];
		tree.notifyListeners(SWT.Selection, e);
	}

	/** Selects a row as a click does. */
	public static void select(Table table, int row) {
		table.setSelection(row);
		Event e = new Event();
		e.item = table.getItem(row);
		table.notifyListeners(SWT.Selection, e);
	}

	/** A user's pick in a read-only combo. */
	public static void select(Combo combo, String item) {
		combo.select(combo.indexOf(item));
		combo.notifyListeners(SWT.Modify, new Event());
		combo.notifyListeners(SWT.Selection, new Event());
	}

	/** Sends a default selection (double click or Enter), for example on a table or tree row. */
	public static void doubleClick(Widget widget) {
		widget.notifyListeners(SWT.DefaultSelection, new Event());
	}

	/** The control of that type whose text equals text (null text: the first of that type). */
	public static <T extends Control> T find(Composite root, Class<T> type, String text) {
		T found = findAll(root, type, text).stream().findFirst().orElse(null);
		if (found == null)
			throw new AssertionError("No " + type.getSimpleName() + " '" + text + "' in " + root);
		return found;
	}

	public static <T extends Control> List<T> findAll(Composite root, Class<T> type, String text) {
		List<T> result = new ArrayList<T>();
		for (Control child : root.getChildren()) {
			if (type.isInstance(child) && (text == null || text.equals(textOf(child))))
				result.add(type.cast(child));
			if (child instanceof Composite)
				result.addAll(findAll((Composite) child, type, text));
		}
		return result;
	}

	/** The menu item of the shell's menu bar reached through the given labels. */
	public static MenuItem menu(Shell shell, String... path) {
		Menu menu = shell.getMenuBar();
		MenuItem item = null;
		for (String label : path) {
			item = null;
			// Some menus are filled when they show.
			menu.notifyListeners(SWT.Show, new Event());
			for (MenuItem candidate : menu.getItems()) {
				if (candidate.getText().replace("&", "").equals(label))
					item = candidate;
			}
			if (item == null)
				throw new AssertionError("No menu item '" + label + "'");
			menu = item.getMenu();
		}
		return item;
	}

	/** Runs the body while it records what it prints on System.out and System.err. */
	public static String captureOutput(Runnable body) {
		PrintStream out = System.out;
		PrintStream err = System.err;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		PrintStream both = new PrintStream(buffer, true);
		System.setOut(both);
		System.setErr(both);
		try {
			body.run();
		}
		finally {
			System.setOut(out);
			System.setErr(err);
		}
		out.print(buffer);
		return buffer.toString();
	}

	/** Fails the test with the first failure that a step recorded. */
	public static void assertNoFailures() {
		if (!failures.isEmpty()) {
			Throwable first = failures.get(0);
			failures.clear();
			throw new AssertionError("A step failed: " + first, first);
		}
	}

	private static String textOf(Control control) {
		if (control instanceof Button)
			return ((Button) control).getText();
		if (control instanceof org.eclipse.swt.widgets.Label)
			return ((org.eclipse.swt.widgets.Label) control).getText();
		if (control instanceof org.eclipse.swt.widgets.Group)
			return ((org.eclipse.swt.widgets.Group) control).getText();
		return null;
	}

	/** True while a shell is being shown: GTK's wait for the window's map runs timers too. */
	private static boolean insideShellOpen() {
		for (StackTraceElement e : Thread.currentThread().getStackTrace()) {
			if (e.getClassName().equals(Shell.class.getName()) && e.getMethodName().equals("setVisible"))
				return true;
		}
		return false;
	}

	public interface Poller {
		/** True once the step has run. */
		boolean tryStep();
	}

	public static void poll(final String what, final Poller poller) {
		final long deadline = System.currentTimeMillis() + STEP_TIMEOUT_MS;
		display().timerExec(POLL_MS, new Runnable() {
			public void run() {
				try {
					if (poller.tryStep())
						return;
				}
				catch (Throwable t) {
					failures.add(t);
					closeAll();
					return;
				}
				if (System.currentTimeMillis() > deadline) {
					failures.add(new AssertionError("Timed out waiting for the " + what));
					closeAll();
					return;
				}
				display().timerExec(POLL_MS, this);
			}
		});
	}

	/** Ends a test that went wrong: every window goes, without the questions their closing asks. */
	private static void closeAll() {
		for (Shell shell : display().getShells())
			shell.dispose();
	}

	private static long findGtkWindow(String type) {
		long list = GTK.gtk_window_list_toplevels();
		long found = 0;
		for (long l = list; l != 0; l = OS.g_list_next(l)) {
			long window = OS.g_list_data(l);
			if (type.equals(cString(OS.G_OBJECT_TYPE_NAME(window))) && GTK.gtk_widget_get_visible(window))
				found = window;
		}
		OS.g_list_free(list);
		return found;
	}

	private static long findButton(long widget, String label) {
		String type = cString(OS.G_OBJECT_TYPE_NAME(widget));
		if ("GtkButton".equals(type) && label.equals(String.valueOf(stringProperty(widget, "label")).replace("_", "")))
			return widget;
		if ("GtkLabel".equals(type) || "GtkImage".equals(type))
			return 0;
		long children = GTK3.gtk_container_get_children(widget);
		long result = 0;
		for (long l = children; l != 0 && result == 0; l = OS.g_list_next(l))
			result = findButton(OS.g_list_data(l), label);
		if (children != 0)
			OS.g_list_free(children);
		return result;
	}

	private static String stringProperty(long object, String name) {
		long[] value = new long[1];
		OS.g_object_get(object, (name + "\0").getBytes(), value, 0);
		return cString(value[0]);
	}

	private static String cString(long pointer) {
		if (pointer == 0)
			return null;
		byte[] bytes = new byte[C.strlen(pointer)];
		C.memmove(bytes, pointer, bytes.length);
		return new String(bytes, java.nio.charset.StandardCharsets.UTF_8);
	}
}
