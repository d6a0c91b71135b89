/*
 * Runs the app's own network code against the server that StandIn.ensureRunning provides, one test
 * per family of endpoints. Most tests first resolve a congress with congress(), which goes through
 * list() and fetches LISTS plus "ids/<id>", so the catalogue listing is exercised even when a
 * later endpoint is the real target. Asynchronous steps hand their result to a one-element array
 * or flag, and AppHost.waitUntil polls it with a time limit; the stats test instead blocks on
 * AsyncTask.get. Congress "techconf", catalogue id 101 and local id 7, is used by most tests, and
 * what one step installs or saves is read by later steps of the same test.
 */
package pl.bramevex.myconf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import pl.bramevex.myconf.b2match.B2MatchUpdateAsyncTask;
import pl.bramevex.myconf.b2match.B2matchFileAccess;
import pl.bramevex.myconf.common.http.HttpConnector;
import pl.bramevex.myconf.congresses.AvailableCongresses;
import pl.bramevex.myconf.congresses.AvailableCongressesFetcher;
import pl.bramevex.myconf.congresses.AvailableCongressesFetcherByKeyword;
import pl.bramevex.myconf.gson.model.b2match.B2MatchResponse;
import pl.bramevex.myconf.gson.model.b2match.Meeting;
import pl.bramevex.myconf.gson.model.b2match.Session;
import pl.bramevex.myconf.gson.model.b2match.SessionGroup;
import pl.bramevex.myconf.gson.model.stats.DownloadStatsEntry;
import pl.bramevex.myconf.gson.model.surveys.Survey;
import pl.bramevex.myconf.gson.model.twitter.Tweet;
import pl.bramevex.myconf.news.CustomTwitterProvider;
import pl.bramevex.myconf.ratings.AddRatingThread;
import pl.bramevex.myconf.ratings.Ratings;
import pl.bramevex.myconf.stats.AddNewLogTask;
import pl.bramevex.myconf.stats.SendAllPendingDownloadStatTask;
import pl.bramevex.myconf.stats.SendDownloadStatTask;
import pl.bramevex.myconf.stats.SynchronizeLogsTask;
import pl.bramevex.myconf.surveys.external.OnSurveyMetadataUpdateListener;
import pl.bramevex.myconf.surveys.external.SurveyExtDownloadAT;
import pl.bramevex.myconf.update.CheckUpdateAT;
import pl.bramevex.myconf.update.DatabaseValidator;
import pl.bramevex.myconf.update.Delta3UpdateDownloader;
import pl.bramevex.myconf.update.Delta3UpdateDownloaderInterface.Delta3Exception;
import pl.bramevex.myconf.update.UpdateCongressAT;
import pl.bramevex.myconf.user.settings.CurrentCongress;
import pl.bramevex.myconf.user.settings.LocalSettings;

import standin.StandIn;

/**
 * The app's own fetch code against the stand-in server, one test per family of endpoints: the
 * signed congress lists, the congress package, ratings, surveys, b2match, the news feed and stats.
 */
@RunWith(AppTestRunner.class)
public class ServerFetchTest {

    /**
     * Path prefix of every catalogue query; list() and the signature check append the remaining
     * segments, such as "ids/101", to it.
     */
    private static final String LISTS = "/availableCon2/resources/entities.tcongresses/";

    /**
     * Application context taken from AppHost before each test and used by every helper that reads
     * resources or settings.
     */
    private Context ctx;

    @Before
    public void setUp() {
        // Called before each test so every fetch below has a server to reach.
        StandIn.ensureRunning();
        ctx = AppHost.app();
    }

    @Test
    public void congressListsAreSignedAndParsed() throws Exception {
        // the catalogue's windows: today, from tomorrow on, before today
        long today = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toEpochSecond();
        // today is local midnight in epoch seconds, and today + 86399 is the last second of that
        // day, so the window holds only congresses dated today; with today = 1700000000 the path
        // asks for 1700000000 to 1700086399.
        assertEquals("[techconf]", names(list("date/" + today + "/" + (today + 86399L) + "/0/10")));
        // The lower bound is the next midnight and the upper bound is Integer.MAX_VALUE seconds,
        // so the window covers everything from tomorrow on, and the expected order is ascending by
        // date.
        assertEquals("[medsummit, futurever]", names(list("dates-asc/" + (today + 86400L) + "/2147483647/0/10")));
        // From epoch zero to one second before today's midnight is the past window; its eight
        // expected names fit in the ten rows the path asks for.
        assertEquals("[geoforum, brokenpkg, archive1, archive2, archive3, archive4, archive5, archive6]", names(list("date/0/" + (today - 1L) + "/0/10")));
        // Uri.encode turns the space into %20, so the name stays a single path segment.
        assertEquals("[medsummit]", names(list("pname/" + Uri.encode("Medical Summit") + "/0/10")));
        // The expected order follows the ids as requested, 103 before 101, not ascending id.
        assertEquals("[geoforum, techconf]", names(list("ids/103,101")));

        // Keyword lookup uses a separate fetcher whose parse step takes only the JSON; the keyword
        // returns a private congress that none of the listings above contains.
        List<AvailableCongresses> priv = AvailableCongressesFetcherByKeyword.parseCongressesJson(
                AvailableCongressesFetcherByKeyword.fetchCongressesJson("Retreat42", ctx));
        assertEquals("boardretreat", priv.get(0).getName());
        // getPriv returns a string, so it is compared with "true" and not with a boolean.
        assertEquals("true", priv.get(0).getPriv());

        AvailableCongresses techconf = congress(101);
        // The local id 7 checked here is the id the news test later passes to
        // CustomTwitterProvider.
        assertEquals(7, techconf.getLocalId());
        assertEquals("3.0", techconf.getVersion());
        // getAndP returns a map of string flags, so the b2match flag is compared as the text
        // "true".
        assertEquals("true", techconf.getAndP().get("b2match"));

        // the signature covers the content: a changed list fails
        String signed = HttpConnector.tryToGetContentAsString(LISTS + "ids/101", servers(R.array.master_servers), null);
        assertTrue(HttpConnector.verifyServerAuthentication(ctx, signed));
        // Changing one word of the body while the signature part stays the same must fail
        // verification; the body has to contain that word, otherwise replace leaves it unchanged,
        // verification passes and this assertion fails.
        assertFalse(HttpConnector.verifyServerAuthentication(ctx, signed.replace("Poznan", "Gdansk")));
    }

    @Test
    public void packageIsDownloadedValidatedAndInstalled() throws Exception {
        AvailableCongresses techconf = congress(101);
        List<Integer> progress = new ArrayList<>();
        // progress receives every percentage the downloader reports; containsAll only checks that
        // these five values appeared, in any order and with others allowed in between.
        assertEquals("finished", install(techconf, progress));
        assertTrue(progress.toString(), progress.containsAll(Arrays.asList(0, 80, 85, 90, 100)));

        // The delta version stored by the install just above, kept to compare with what the
        // version check reports.
        String version = LocalSettings.getCongressDeltaVersion(ctx, "techconf");
        CheckUpdateAT.UpdateResult[] check = new CheckUpdateAT.UpdateResult[1];
        // isUpdateAvailable answers through a callback; the one-element array lets the lambda hand
        // the result over, and waitUntil polls it for up to 20 s.
        new Delta3UpdateDownloader(techconf, servers(R.array.delta3_servers)).isUpdateAvailable(ctx, r -> check[0] = r);
        AppHost.waitUntil("the version check", 20000, () -> check[0] != null);
        assertEquals(version, check[0].getCurrentVersion());
        // Right after installing, the server's version equals the stored one, so no update is
        // offered.
        assertFalse(check[0].isAvailable());

        // The installed package is a SQLite file named after the congress in the app's database
        // directory.
        File db = ctx.getDatabasePath("techconf");
        try (SQLiteDatabase d = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor c = d.rawQuery("select (select id from congress), count(*), count(image_location) from image_data", null)) {
            // A query made only of aggregates returns exactly one row, so moveToFirst always has a
            // row to land on.
            c.moveToFirst();
            // The package stores the catalogue's local id, 7, not the catalogue id 101.
            assertEquals(techconf.getLocalId(), c.getInt(0));
            assertEquals(c.getInt(1), c.getInt(2));
        }
        // the same version again is no update
        assertEquals("cancelled", install(techconf, new ArrayList<>()));

        // A few bytes of text that do not form a SQLite database, written to the cache directory
        // so no installed database is touched.
        File notADatabase = new File(ctx.getCacheDir(), "broken");
        try (FileOutputStream out = new FileOutputStream(notADatabase)) {
            out.write("PK not a database".getBytes());
        }
        try {
            // validate is expected to throw Delta3Exception; if it returns, the next line fails
            // the test.
            DatabaseValidator.getInstance(ctx, notADatabase.getPath()).validate();
            throw new AssertionError("a file that is no database passed");
        } catch (Delta3Exception expected) {
            // rejected
        }
    }

    @Test
    public void ratingIsPostedAndStatsAreRead() throws Exception {
        AvailableCongresses techconf = congress(101);
        boolean[] done = new boolean[1];
        // Rates item 2 of congress 101 as a session with 4 stars and a comment; the thread reports
        // through a Handler on the main looper, and message what 1111 is counted as success.
        new AddRatingThread(ctx, 2, 101, "Clear and short.", Ratings.SESSION, 4, null,
                new Handler(Looper.getMainLooper(), m -> done[0] = m.what == 1111)).start();
        // The flag is set only by a 1111 message, so any other outcome ends in a time-out after 20
        // s.
        AppHost.waitUntil("the rating to be sent", 20000, () -> done[0]);
        assertTrue(Ratings.wasVoted(ctx, 101, 2, Ratings.SESSION));
        // getNov is the vote count; at least one rather than exactly one, so votes already on the
        // server for this item do not fail the test.
        assertTrue(Ratings.getSessionRate(ctx, 101, 2).getNov() >= 1);

        // The synchronous addRating returns true once paper 3 of congress 101 is rated.
        assertTrue(Ratings.addRating(ctx, 3, 101, null, Ratings.PAPER, 5, null));
        // Item 99 is not part of congress 101, so addRating returns false.
        assertFalse("an item the congress lacks", Ratings.addRating(ctx, 99, 101, null, Ratings.PAPER, 5, null));
        // Deletes the locally stored stats of paper 3 so checkRatings has to fetch them again
        // instead of reusing a copy.
        new File(ctx.getFilesDir(), "ratings/101/paper/3/stats").delete();
        Ratings.checkRatings(ctx, new CurrentCongress(101, techconf));
        // A positive average shows the stats were fetched again after the 5-star vote.
        assertTrue(Ratings.getPaperRate(ctx, 101, 3).getAvg() > 0);
    }

    @Test
    public void surveysOfACongressAreRead() {
        // One entry per congress in request order: the list on success, or null when the listener
        // reports an error or no surveys.
        List<List<Survey>> found = new ArrayList<>();
        for (int congressId : new int[] {101, 104}) {
            SurveyExtDownloadAT.newInstance(congressId, new OnSurveyMetadataUpdateListener() {
                @Override
                public void onSuccess(List<Survey> surveys) {
                    found.add(surveys);
                }

                @Override
                public void onErrorOrEmpty() {
                    found.add(null);
                }
            }).execute();
            // expected is one more than the entries so far, and waitUntil blocks until this
            // congress's callback has added its entry; waiting per congress keeps index 0 for 101
            // and index 1 for 104.
            int expected = found.size() + 1;
            AppHost.waitUntil("the surveys of " + congressId, 20000, () -> found.size() == expected);
        }
        List<Survey> surveys = found.get(0);
        assertEquals(3, surveys.size());
        Survey first = surveys.get(0);
        assertEquals("Opening day feedback", first.getTitle());
        assertTrue(first.isActive());
        // The first survey starts today, compared as a yyyy-MM-dd string in the default time zone.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()), first.getStartDate());
        assertTrue(first.getUrl().startsWith("https://"));
        // Congress 104 has no surveys, so its listener took onErrorOrEmpty and added null.
        assertNull("a congress without surveys", found.get(1));
    }

    @Test
    public void b2matchMeetingsOfAUserAreRead() {
        AvailableCongresses techconf = congress(101);
        // The b2match account is set for techconf before the update task is started.
        LocalSettings.setB2matchAccount(ctx, "techconf", "anna42", false, null);
        new B2MatchUpdateAsyncTask(new CurrentCongress(101, techconf), "techconf", ctx).execute();
        // A sync time above zero is taken as the sign that the task finished and wrote its file;
        // waitUntil gives it 20 s.
        AppHost.waitUntil("the b2match file", 20000, () -> LocalSettings.getB2matchLastSyncTime(ctx, "techconf") > 0);

        // The saved file is parsed again with Gson to reach the meetings nested under session
        // groups and sessions.
        B2MatchResponse response = new Gson().fromJson(B2matchFileAccess.getInstance().readJsonFromFile(ctx, "techconf"),
                B2MatchResponse.class);
        List<Meeting> meetings = new ArrayList<>();
        // Collects the meetings of every session of every group; the iteration order of the group
        // map decides which meeting comes first.
        for (SessionGroup group : response.getSession_groups().values()) {
            for (Session session : group.getSessions()) {
                meetings.addAll(Arrays.asList(session.getMeetings()));
            }
        }
        assertEquals(2, meetings.size());
        String begin = meetings.get(0).getBegin();
        // as the planner and the calendar sync read it: local time, 'Z', the zone id up to a space
        assertEquals(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()) + "T11:00:00", begin.substring(0, 19));
        // The zone id sits between the 'Z' and the first space, so a begin of
        // "…T11:00:00ZEurope/Warsaw …" yields Europe/Warsaw.
        assertEquals("Europe/Warsaw", begin.substring(begin.indexOf('Z') + 1, begin.indexOf(' ')));
        assertEquals("Kowal Robotics", meetings.get(0).getPartner().getOrganisation());
    }

    @Test
    public void newsFeedIsReadFromChannelAndHashtag() throws Exception {
        AvailableCongresses techconf = congress(101);
        // Installs techconf first, since the feed is read through that package's database.
        assertEquals("finished", install(techconf, new ArrayList<>()));
        CustomTwitterProvider news = CustomTwitterProvider.getInstance();
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(ctx.getDatabasePath("techconf").getPath(), null,
                SQLiteDatabase.OPEN_READWRITE)) {
            // 7 is techconf's local id; the database is opened read-write because, as the last
            // read shows, the provider keeps fetched posts in it.
            List<Tweet> channel = news.fromChannel(ctx, 7, db, true);
            assertEquals(3, channel.size());
            // Order matters: the first post is a repost and the second carries a photo.
            Tweet retweet = channel.get(0);
            assertEquals("Ewa", retweet.getRetweetedTweet().getUser().getDisplayname());
            Tweet withPhoto = channel.get(1);
            assertEquals("Technology Congress", withPhoto.getUser().getDisplayname());
            // The profile image URL must begin with StandIn.BASE, the server's base address.
            assertTrue(withPhoto.getUser().getProfileImageUrl().startsWith(StandIn.BASE));
            assertTrue(withPhoto.getMedia().get(0).getPreviewUrl().endsWith("/img/keynote_640x360.png"));
            // The pattern requires a numeric zone offset after the seconds, such as +0100; parse
            // throws on any other form, so assertNotNull is reached only when the date is well
            // formed.
            assertNotNull(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ENGLISH).parse(withPhoto.getDate()));

            List<String> tagged = new ArrayList<>();
            // Display names are enough to tell whose posts the hashtag read returned.
            for (Tweet t : news.fromHashtag(ctx, 7, db, true)) {
                tagged.add(t.getUser().getDisplayname());
            }
            // the channel's own posts come through the hashtag too, its reposts by others do not
            assertFalse(tagged.toString(), tagged.contains("Retweeter"));
            assertTrue(tagged.toString(), tagged.contains("Ewa"));
            // a second read asks only for newer posts and keeps the cached ones
            assertEquals(3, news.fromChannel(ctx, 7, db, true).size());
        }
    }

    @Test
    public void statsAreSentAndQueuedLogsCleared() throws Exception {
        AvailableCongresses techconf = congress(101);
        // Stores techconf as a loaded congress, with its JSON, before any stat is built for it.
        LocalSettings.addLoadedCongress(ctx, techconf, techconf.getJsonObject().toString());
        CurrentCongress current = new CurrentCongress(101, techconf);
        // One download stat for congress 101 serialised to JSON, the same body used for the direct
        // send and the queue below.
        String stat = new Gson().toJson(new DownloadStatsEntry.StatsBuilder(ctx, current).action("download")
                .congress(101).server("unknown").build());
        // get waits up to 20 s for the AsyncTask and returns its Boolean, which must be true.
        assertTrue(new SendDownloadStatTask(ctx, 101).execute(stat).get(20, TimeUnit.SECONDS));
        // Queues the same stat by hand so the pending-send task has something to flush.
        LocalSettings.addPendingDownloadsStats(ctx, "techconf", stat);
        new SendAllPendingDownloadStatTask(ctx).execute().get(20, TimeUnit.SECONDS);
        // An empty pending list after the task shows each queued stat was sent and removed.
        assertTrue(LocalSettings.getAllPendingDownloadsStats(ctx).isEmpty());

        // The per-congress stats id, which must appear in what the server receives.
        String uuid = LocalSettings.getStatsUUID(ctx, "techconf");
        // prepareLog arguments map to server text in the order congress, type, item, fourth
        // argument: (101, 2, "eve", 1) arrives as "101;eve;2;1;" and (101, 1, "ses", 2) as
        // "101;ses;1;2;".
        new AddNewLogTask(ctx).execute("techconf", AddNewLogTask.prepareLog(101, 2, "eve", 1, uuid)).get(20, TimeUnit.SECONDS);
        new AddNewLogTask(ctx).execute("techconf", AddNewLogTask.prepareLog(101, 1, "ses", 2, uuid)).get(20, TimeUnit.SECONDS);
        new SynchronizeLogsTask(ctx).execute("techconf").get(20, TimeUnit.SECONDS);
        assertTrue(LocalSettings.getStatsLastSyncTime(ctx, "techconf") > 0);
        // File.length returns 0 both for an empty file and for a missing one, so this holds
        // whether the sync emptied the queue or removed it.
        assertFalse(new File(ctx.getFilesDir(), "stats_techconf").length() > 0);
        // The server answers /stats/logs with what it received, so the sent text can be checked
        // directly.
        String received = HttpConnector.tryToGetContentAsString("/stats/logs", servers(R.array.master_servers), null);
        assertTrue(received.contains("101;eve;2;1;") && received.contains("101;ses;1;2;") && received.contains(uuid));

        // once the user turns stats off nothing is queued
        LocalSettings.setStatsEnabled(ctx, "techconf", false);
        // With stats off, a new log must leave the queue file empty or absent.
        new AddNewLogTask(ctx).execute("techconf", AddNewLogTask.prepareLog(101, 3, "eve", 1, uuid)).get(20, TimeUnit.SECONDS);
        assertFalse(new File(ctx.getFilesDir(), "stats_techconf").length() > 0);
    }

    /**
     * Reads a string-array resource of server addresses, such as the master or delta3 list.
     */
    private String[] servers(int array) {
        return ctx.getResources().getStringArray(array);
    }

    private List<AvailableCongresses> list(String path) throws Exception {
        // Fetches the catalogue path and parses it with the flag false; network or parse failures
        // propagate to the test.
        return AvailableCongressesFetcher.parseCongressesJson(AvailableCongressesFetcher.fetchCongressesJson(LISTS + path, ctx), ctx, false);
    }

    /**
     * Looks up one congress by id; a checked exception is rethrown as AssertionError so callers
     * need not declare it, and get(0) throws IndexOutOfBoundsException when the id is unknown.
     */
    private AvailableCongresses congress(int id) {
        try {
            return list("ids/" + id).get(0);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Turns a congress list into a bracketed name list such as "[medsummit, futurever]" for
     * one-line equality checks.
     */
    private static String names(List<AvailableCongresses> congresses) {
        List<String> names = new ArrayList<>();
        for (AvailableCongresses c : congresses) {
            names.add(c.getName());
        }
        return names.toString();
    }

    /**
     * The update path of the app for the current congress (check, download, unzip, validate, swap,
     * images): "finished" or "cancelled".
     */
    private String install(AvailableCongresses congress, List<Integer> progress) throws Exception {
        // The downloader works on the current congress, so the congress is first stored as loaded
        // and then made current.
        LocalSettings.addLoadedCongress(ctx, congress, congress.getJsonObject().toString());
        LocalSettings.setCurrentCongress(ctx, new CurrentCongress(congress.getId(), congress));
        // Filled by whichever listener callback fires first; null until then.
        String[] end = new String[1];
        new Delta3UpdateDownloader(congress, servers(R.array.delta3_servers)).updateCongressToLastVersion(ctx,
                (p, c) -> progress.add(p), new UpdateCongressAT.OnFinishListener() {
                    @Override
                    public void onFinish(boolean result, Date congDate, AvailableCongresses availableCongress) {
                        // A false result from onFinish becomes "failed".
                        end[0] = result ? "finished" : "failed";
                    }

                    @Override
                    public void onCancel(AvailableCongresses availableCongress) {
                        end[0] = "cancelled";
                    }
                }, null, false);
        // Waits up to 60 s; a download that never finishes or cancels fails the test here.
        AppHost.waitUntil("the package of " + congress.getName(), 60000, () -> end[0] != null);
        return end[0];
    }
}
