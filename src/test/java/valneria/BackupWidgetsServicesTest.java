/*
 * Robolectric tests that drive backup, restore and export through the MainMenu drawer and the
 * hidden settings item. They then check the files under the external backup folder and the rows
 * left in the database. Other tests build the widget, the reminder service and the push service,
 * and inspect the alarms, started activities and notifications these produce. Each test starts
 * from the first-use preference set to 1 and one expense record inserted in setUp. Dialog and
 * database checks go through static helpers imported from TestSupport.
 */
package valneria;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static valneria.TestSupport.*;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.lib.valneria.CoverView;
import com.lib.valneria.MainMenu;
import com.lib.valneria.R;
import com.lib.valneria.widget3;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import valneria.helper.database.DBMethod;
import valneria.helper.database.ValneRiaDatabaseHelper;
import valneria.model.DataExpandModel.EAction;
import valneria.model.DataExpandModel;
import valneria.service.PushMessageService;
import valneria.service.RemindService;
import valneria.utils.AppUtils;
import valneria.utils.DateUtils;
import valneria.viewcontroller.ExpenseManagerController;
import valneria.viewcontroller.NewsView;
import valneria.viewcontroller.PrefView;
import valneria.viewcontroller.RecView;

@RunWith(RobolectricTestRunner.class)
public class BackupWidgetsServicesTest {

    /**
     * Set anew for each test: the application, a database helper on it and the external backup
     * folder that every file check reads.
     */
    Application app;
    ValneRiaDatabaseHelper db;
    File backups;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AppUtils.putIntPref(app, "Pref_FirstUse", 1);
        db = new ValneRiaDatabaseHelper(app);
        // Each test starts from this single expense of 120 with a remark, which the restore and
        // export checks look for.
        db.insertRecord("120", "2026/03/05", "1", "1", "1", "lunch with Ann", "", "2026/03/05 12:00", "", "", "", "", "0", "1", "", "", "");
        backups = new File(Environment.getExternalStorageDirectory(), "valneria/backup");
    }

    private MainMenu mainMenu() {
        // setup() takes the activity through create, start and resume before the test taps
        // anything.
        MainMenu menu = Robolectric.buildActivity(MainMenu.class, new Intent(app, MainMenu.class)).setup().get();
        idle();
        return menu;
    }

    /** Taps the drawer item of the action, opening the database section first. */
    private static void drawer(MainMenu menu, EAction action) {
        ListView list = menu.findViewById(R.id.listview_menu);
        // Actions under the database section are absent from the adapter until that section is
        // expanded, so a -1 position first leads to a click on the database row's group1.
        if (position(list, action) < 0)
            list.getAdapter().getView(position(list, EAction.DatabaseMneu), null, list).findViewById(R.id.group1).performClick();
        shadowOf(list).performItemClick(position(list, action));
        idle();
    }

    /**
     * Linear scan of the drawer adapter's items by action, giving -1 when none matches.
     */
    private static int position(ListView list, EAction action) {
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (((DataExpandModel) list.getAdapter().getItem(i)).action == action) return i;
        return -1;
    }

    @Test
    public void drawerBacksUpTheDatabaseAndRestoresIt() {
        MainMenu menu = mainMenu();
        drawer(menu, EAction.BackupDB);
        // The backup file is named after the database, then an underscore, today's date text of
        // format 2 and .iDB.
        String name = ValneRiaDatabaseHelper.databaseName + "_" + DateUtils.formatToday(2) + ".iDB";
        assertTrue(new File(backups, name).isFile());

        // A record added after the backup must be gone once the backup is restored, leaving only
        // the setUp record as the one row.
        db.insertRecord("99", "2026/03/06", "1", "1", "1", "after the backup", "", "", "", "", "", "", "0", "1", "", "", "");
        drawer(menu, EAction.RestoreDB);
        shadowOf(latestDialog()).clickOnItem(0);
        ok(latestDialog());
        assertEquals(1, count(app, "SELECT count(*) FROM rec_table"));
        assertEquals(1, count(app, "SELECT count(*) FROM rec_table WHERE i_remark = 'lunch with Ann'"));
    }

    @Test
    public void restoreReadsAnOldSdbDatabase() {
        backups.mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(new File(backups, "old.sdb"), null);
        // A version-1 database in the older format. Its rec_table has no i_rate column but a rev7
        // of 30, its account has an accpic of 3, and its kind has an empty pic.
        old.execSQL("CREATE TABLE rec_table (_id INTEGER primary key autoincrement, i_money text, i_date datetime, i_kind Text, i_kinds Text,"
                + " i_account Text, i_remark Text, i_item Text, i_create datetime, i_type Text, i_photo Text, i_invoice Text, i_rev1 Text, rev7 Text)");
        old.execSQL("CREATE TABLE acc_table (_id INTEGER primary key autoincrement, acctext text, accrate TEXT, accnote TEXT, accmoney TEXT, accsort TEXT, accpic TEXT)");
        for (String table : new String[]{"kind_table", "kinds_table", "in_kind_table", "in_kinds_table"})
            old.execSQL("CREATE TABLE " + table + " (_id INTEGER primary key autoincrement, kindtext text, pic text, sort text)");
        old.execSQL("CREATE TABLE item_table (_id INTEGER primary key autoincrement, itemtext text, itemsort text)");
        old.execSQL("INSERT INTO rec_table VALUES (1, '75', '2020/01/02', '1', '1', '1', 'old lunch', '', '2020/01/02 12:00', '1', '', '', '0', '30')");
        old.execSQL("INSERT INTO acc_table VALUES (1, 'Wallet', '30', '', '0', '', '3')");
        old.execSQL("INSERT INTO kind_table VALUES (1, 'Food', '', '')");
        old.setVersion(1);
        old.close();

        MainMenu menu = mainMenu();
        drawer(menu, EAction.RestoreDB);
        shadowOf(latestDialog()).clickOnItem(0);
        ok(latestDialog());
        // Restore is expected to bring the old rows up to the current schema: rev7 reaches i_rate
        // as 30, accpic 3 becomes m3 and the empty kind pic becomes k99.
        Cursor c = query(app, "SELECT i_remark, i_rate FROM rec_table");
        assertEquals("old lunch", c.getString(0));
        assertEquals("30", c.getString(1));
        c.close();
        c = query(app, "SELECT acctext, accpic FROM acc_table");
        assertEquals("Wallet", c.getString(0));
        assertEquals("m3", c.getString(1));
        c.close();
        c = query(app, "SELECT kindtext, pic FROM kind_table");
        assertEquals("Food", c.getString(0));
        assertEquals("k99", c.getString(1));
        c.close();
    }

    @Test
    public void aSecondRestoreWithoutAChoiceKeepsTheData() {
        MainMenu menu = mainMenu();
        drawer(menu, EAction.BackupDB);
        drawer(menu, EAction.RestoreDB);
        shadowOf(latestDialog()).clickOnItem(0);
        ok(latestDialog());
        db.insertRecord("99", "2026/03/06", "1", "1", "1", "after the restore", "", "", "", "", "", "", "0", "1", "", "", "");
        // This time nothing is picked before confirming, so the data stays, including the record
        // added after the first restore, and the main_sdbnoexist toast is shown.
        drawer(menu, EAction.RestoreDB);
        ok(latestDialog());
        assertEquals(1, count(app, "SELECT count(*) FROM rec_table WHERE i_remark = 'after the restore'"));
        assertEquals(app.getString(R.string.main_sdbnoexist), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFileThatIsNoBackupLeavesTheDataAndTheFileAsTheyWere() throws Exception {
        backups.mkdirs();
        File notes = new File(backups, "notes.sdb");
        // A plain text file with the .sdb ending is offered in the restore list even though it is
        // no database.
        Files.write(notes.toPath(), "milk, bread".getBytes(StandardCharsets.UTF_8));
        MainMenu menu = mainMenu();
        drawer(menu, EAction.RestoreDB);
        shadowOf(latestDialog()).clickOnItem(0);
        ok(latestDialog());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(app.getString(R.string.main_restore_fail)));
        // the cloud's iOS import refuses it too
        assertFalse(new DBMethod().restoreFromPath(app, notes.getPath()));
        // A failed restore must leave the data as it was (the setUp record and 6 accounts) and
        // must not touch the chosen file.
        assertEquals(1, count(app, "SELECT count(*) FROM rec_table WHERE i_remark = 'lunch with Ann'"));
        assertEquals(6, count(app, "SELECT count(*) FROM acc_table"));
        assertEquals("milk, bread", new String(Files.readAllBytes(notes.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void hiddenSettingsItemBacksUpAllDatabases() {
        PrefView prefs = Robolectric.buildActivity(PrefView.class).setup().get();
        // Three taps on the About item open the hidden backup dialog; confirming it writes the
        // same dated .iDB file as the drawer backup.
        for (int i = 0; i < 3; i++) prefs.onPreferenceTreeClick(prefs.getPreferenceScreen(), prefs.findPreference("keyAbout"));
        ok(latestDialog());
        assertTrue(new File(backups, ValneRiaDatabaseHelper.databaseName + "_" + DateUtils.formatToday(2) + ".iDB").isFile());
    }

    @Test
    public void hiddenBackupCopiesEachDatabaseUnderItsOwnName() throws Exception {
        // A second database in the app's database folder must be copied byte for byte under its
        // own name, plus the date and .iDB.
        SQLiteDatabase notes = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("notes.db"), null);
        notes.execSQL("CREATE TABLE note (_id INTEGER primary key, text TEXT)");
        notes.close();
        PrefView prefs = Robolectric.buildActivity(PrefView.class).setup().get();
        for (int i = 0; i < 3; i++) prefs.onPreferenceTreeClick(prefs.getPreferenceScreen(), prefs.findPreference("keyAbout"));
        ok(latestDialog());
        File copy = new File(backups, "notes.db_" + DateUtils.formatToday(2) + ".iDB");
        assertArrayEquals(Files.readAllBytes(app.getDatabasePath("notes.db").toPath()), Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void exportsStayBehindTheEditionGateUntilAPaidSubscription() throws Exception {
        MainMenu menu = mainMenu();
        drawer(menu, EAction.ExportExcel);
        // Without a subscription, both exports stop at the buyex_title dialog, and backups.list()
        // is null, so no backup folder exists yet.
        assertEquals(app.getString(R.string.buyex_title), shadowOf(latestDialog()).getTitle());
        drawer(menu, EAction.ExportCSV);
        assertEquals(app.getString(R.string.buyex_title), shadowOf(latestDialog()).getTitle());
        assertNull(backups.list());

        // With a subscription stored under SubscribeDatas, each export asks for confirmation and
        // writes an XML spreadsheet and a CSV. Each file is named after the database, the export
        // kind and today's date, and both must carry the setUp record's date, amount and remark.
        AppUtils.putStringPref(app, "SubscribeDatas", "[{\"serial_id\":\"1\",\"end_at\":\"4102444800\"}]");
        drawer(menu, EAction.ExportExcel);
        ok(latestDialog());
        drawer(menu, EAction.ExportCSV);
        ok(latestDialog());
        String prefix = ValneRiaDatabaseHelper.databaseName;
        String xml = new String(Files.readAllBytes(new File(backups, prefix + "_XML_" + DateUtils.formatToday(2) + ".xml").toPath()), StandardCharsets.UTF_8);
        assertTrue(xml, xml.contains("<Cell><Data ss:Type=\"String\">lunch with Ann</Data></Cell>"));
        String csv = new String(Files.readAllBytes(new File(backups, prefix + "_CSV_" + DateUtils.formatToday(2) + ".csv").toPath()), StandardCharsets.UTF_8);
        assertTrue(csv, csv.contains("\"2026/03/05\","));
        assertTrue(csv, csv.contains(",\"120\",\"lunch with Ann\","));
    }

    @Test
    public void widgetShowsTheTimeSinceTheLastRecordAndItsButtonsOpenTheApp() {
        // The last record is set (26 * 60 + 5) * 60 * 1000 ms back, that is 26 h 5 min, which the
        // widget must show as 1 d 2 h 5 min.
        AppUtils.putLongPref(app, "keyLastTrack", System.currentTimeMillis() - (26 * 60 + 5) * 60 * 1000L);
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int id = widgets.createWidget(widget3.class, R.layout.widgetview3);
        View view = widgets.getViewFor(id);
        Class<?>[] opens = {CoverView.class, ExpenseManagerController.class, RecView.class};
        int[] buttons = {R.id.widget_btn1, R.id.widget_btn2, R.id.widget_btn3};
        // Buttons 1 to 3 are expected to start CoverView, ExpenseManagerController and RecView, in
        // that order.
        for (int i = 0; i < 3; i++) {
            view.findViewById(buttons[i]).performClick();
            assertEquals(opens[i].getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        }
        // onUpdate arms the refresh alarm and starts the service that writes the time
        assertTrue(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().operation.isImmutable());
        Intent refresh = shadowOf(app).getNextStartedService();
        // Runs the refresh service with the intent the widget started, then waits for its worker
        // threads before its views are read.
        widget3.UpdateService service = Robolectric.buildService(widget3.UpdateService.class, refresh).create().startCommand(0, 1).get();
        awaitThreadsOf(widget3.UpdateService.class);
        // Robolectric does not route updateAppWidget(ComponentName, ...): read the views the service pushes
        RemoteViews views = ReflectionHelpers.getField(service, "widgetViews");
        assertEquals("Last record 1 d 2 h 5 min ago", views.apply(app, null).<TextView>findViewById(R.id.widget_textview).getText().toString());
    }

    /** Waits for the threads that a start of the service runs its work on. */
    private static void awaitThreadsOf(Class<?> service) {
        // Polls until no live thread's class name starts with the service class name plus $. This
        // covers threads made as nested or anonymous subclasses of the service; a plain Thread
        // given a Runnable would not be waited for.
        waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getClass().getName().startsWith(service.getName() + "$")));
    }

    /** The one notification posted, on a channel that exists (Android 8+ drops it otherwise). */
    private Notification posted() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Polls until exactly one notification is held. Besides its channel, its content intent
        // has to be immutable.
        waitFor(() -> shadowOf(nm).size() == 1);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertTrue(nm.getNotificationChannel(n.getChannelId()) != null);
        assertTrue(n.contentIntent.isImmutable());
        return n;
    }

    @Test
    public void reminderNotifiesAfterTheSetHoursWithoutARecord() {
        AppUtils.putBooleanPref(app, "keyNotify", true);
        AppUtils.putStringPref(app, "keyAlertHour", "3");
        // With a 3-hour threshold, a last record 2 hours ago posts nothing. Moved to 4 hours ago,
        // the next start posts the reminder, which opens MainMenu.
        AppUtils.putLongPref(app, "keyLastTrack", System.currentTimeMillis() - 2 * 3600 * 1000L);
        RemindService service = Robolectric.buildService(RemindService.class).create().startCommand(0, 1).get();
        awaitThreadsOf(RemindService.class);
        assertEquals(0, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());

        AppUtils.putLongPref(app, "keyLastTrack", System.currentTimeMillis() - 4 * 3600 * 1000L);
        // Called directly with a null intent, as Android may pass when it restarts a service, so
        // the reminder check must work without the intent.
        service.onStartCommand(null, 0, 2);
        Notification n = posted();
        assertEquals("Time to record your expenses", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(MainMenu.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        // Scheduling the next reminder must also use an immutable PendingIntent.
        RemindService.scheduleReminder(app);
        assertTrue(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().operation.isImmutable());
    }

    @Test
    public void pushMessageNotifiesAndOpensTheNewsLink() {
        // A notification-style push carries title and body extras plus a URL extra.
        Intent push = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("gcm.notification.title", "Budget news")
                .putExtra("gcm.notification.body", "Read this").putExtra("URL", "https://news.example/1");
        Robolectric.buildService(PushMessageService.class, push).create().startCommand(0, 1);
        Notification n = posted();
        assertEquals("Budget news", n.extras.getString(Notification.EXTRA_TITLE));
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainMenu.class.getName(), open.getComponent().getClassName());

        // Opening MainMenu with the notification's intent must forward the URL extra to NewsView.
        MainMenu menu = Robolectric.buildActivity(MainMenu.class, open).setup().get();
        Intent news = shadowOf(menu).getNextStartedActivity();
        assertEquals(NewsView.class.getName(), news.getComponent().getClassName());
        assertEquals("https://news.example/1", news.getStringExtra("URL"));
    }

    @Test
    public void dataOnlyPushStillNotifiesAndOpensItsLink() {
        // A push with only the URL extra, and no title or body, must still post one notification
        // whose intent carries the URL.
        Intent push = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("URL", "https://news.example/2");
        Robolectric.buildService(PushMessageService.class, push).create().startCommand(0, 1);
        Intent open = shadowOf(posted().contentIntent).getSavedIntent();
        assertEquals(MainMenu.class.getName(), open.getComponent().getClassName());
        assertEquals("https://news.example/2", open.getStringExtra("URL"));
    }
}
