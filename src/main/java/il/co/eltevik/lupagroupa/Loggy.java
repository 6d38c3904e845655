/*
 * Static logging front end over SLF4J. init must run first: it creates the logs folders, records
 * whether an earlier run left a crash marker, and builds the Gson used by logStruct. createLogDir
 * and clearWasCrashed use crashMarker, which only init sets. Every level helper funnels into log,
 * which picks a logger by class or by tag. getLogsZip packs the logs/files folder into a
 * timestamped archive, and CrashHandler, installed by installCrashHandler, creates the marker on
 * an uncaught exception before passing the exception to the handler it replaced.
 */
package il.co.eltevik.lupagroupa;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.NonNull;

import app.util.SerializationUtil;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import reactive.Single;

import media.cache.FileManager;

public class Loggy
{
	public static Gson gson;
	public static File logsDir;
	public static File crashMarker;
	public static boolean wasCrashed;


	public static void init(LupaApplication context)
	{
		logsDir = new File(context.getFilesDir(), "logs");

		logsDir.mkdirs();
		// The log files' folder, which getLogsZip packs (it fails on a missing one).
		new File(logsDir, "files").mkdirs();

		crashMarker = new File(logsDir, "crashed");

		wasCrashed = crashMarker.exists();

		gson = new GsonBuilder().create();
	}

	/**
	 * Creates the marker path as a directory; whether it exists is what the next init reads into
	 * wasCrashed.
	 */
	public static void createLogDir()
	{
		crashMarker.mkdirs();
	}

	public static void ensureDirs()
	{
		createLogDir();
	}

	public static boolean wasCrashedFlag()
	{
		return wasCrashed;
	}

	/**
	 * Deletes the marker so the next launch does not report a crash. wasCrashed is cleared even if
	 * the delete fails.
	 */
	public static void clearWasCrashed()
	{
		debug("Loggy", "clearWasCrashed: was: " + wasCrashed + " marked: " + crashMarker.exists());

		if (crashMarker.exists())
		{
			boolean deleted = crashMarker.delete();

			if ( ! deleted)
			{
				debug("Loggy", "clearWasCrashed: delete failed");
			}
		}

		wasCrashed = false;
	}

	/**
	 * If the package lookup throws, the version stays empty and the code stays 0, and the rest is
	 * still logged.
	 */
	public static void dumpAbout(LupaApplication application, String tag)
	{
		String packageVersion = "";
		long packageVersionCode = 0;

		try
		{
			PackageManager pm = application.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(application.getPackageName(), 0);

			packageVersionCode = pi.versionCode;
			packageVersion = pi.versionName;
		}
		catch (Throwable throwable)
		{
			Loggy.debugThrowable(tag, "dumpAbout: getPackageInfo failed with exception", throwable);
		}

		String product = android.os.Build.PRODUCT;
		String brand = android.os.Build.BRAND;
		String manufacturer = android.os.Build.MANUFACTURER;
		String hardware = android.os.Build.HARDWARE;
		String model = android.os.Build.MODEL;

		Loggy.info(tag,
			"App: " + packageVersion + " (" + packageVersionCode + ") lang: " + application.getLanguage() +
				" - " + Build.VERSION.CODENAME + " (API " + Build.VERSION.SDK_INT + ") Device - " +
				" product: " + product +
				" brand: " + brand +
				" manufacturer: " + manufacturer +
				" hardware: " + hardware +
				" model: " + model +
				(wasCrashed ? " was-crashed" : "")
		);
	}

	/**
	 * A null level becomes DEBUG. forClass, when given, takes precedence over tag, and an empty
	 * tag falls back to Loggy. WARNING maps to SLF4J warn and VERBOSE maps to trace.
	 */
	public static void log(Level level, String tag, Class<?> forClass, String msg, Throwable throwable)
	{
		if (level == null)
		{
			level = Level.DEBUG;
		}

		Logger outLogger;

		if (forClass != null)
		{
			outLogger = LoggerFactory.getLogger(forClass);
		}
		else
		{
			if (TextUtils.isEmpty(tag))
			{
				tag = "Loggy";
			}

			outLogger = LoggerFactory.getLogger(tag);
		}

		switch (level)
		{
			case ERROR:
			{
				outLogger.error(msg, throwable);
				break;
			}

			case WARNING:
			{
				outLogger.warn(msg, throwable);
				break;
			}

			case INFO:
			{
				outLogger.info(msg, throwable);
				break;
			}

			case DEBUG:
			{
				outLogger.debug(msg, throwable);
				break;
			}

			case VERBOSE:
			{
				outLogger.trace(msg, throwable);
				break;
			}
		}
	}

	/**
	 * Serializes structure to JSON with gson; a null structure logs as null. On success the tag
	 * gets a prefix character. If gson is missing or serialization throws, a note is logged under
	 * the plain tag instead, and on the serialization-failure path the caller's throwable is
	 * replaced by the serializer's.
	 */
	public static void logStruct(Level level, String tag, Class<?> forClass, Object structure, Throwable throwable)
	{
		String msg = "null";

		if (structure != null)
		{
			if (gson == null)
			{
				log(level, tag, forClass, "logStruct - no Gson", throwable);

				return;
			}

			try
			{
				msg = gson.toJson(structure);
			}
			catch (Throwable throwable1)
			{
				log(level, tag, forClass, "logStruct - failed to jsonify object", throwable1);

				return;
			}
		}

		log(level, "\u0394" + tag, forClass, msg, throwable);
	}


	/**
	 * Each of these helpers always returns 0.
	 */
	public static int error(String tag, String msg)
	{
		log(Level.ERROR, tag, null, msg, null);

		return 0;
	}

	public static int errorThrowable(String tag, String msg, Throwable throwable)
	{
		log(Level.ERROR, tag, null, msg, throwable);

		return 0;
	}

	public static int warn(String tag, String msg)
	{
		log(Level.WARNING, tag, null, msg, null);

		return 0;
	}

	public static int warnThrowable(String tag, String msg, Throwable throwable)
	{
		log(Level.WARNING, tag, null, msg, throwable);

		return 0;
	}

	public static int info(String tag, String msg)
	{
		log(Level.INFO, tag, null, msg, null);

		return 0;
	}

	public static int debug(String tag, String msg)
	{
		log(Level.DEBUG, tag, null, msg, null);

		return 0;
	}

	public static int debugThrowable(String tag, String msg, Throwable throwable)
	{
		log(Level.DEBUG, tag, null, msg, throwable);

		return 0;
	}

	public static int debugStruct(String tag, Object structure, Throwable throwable)
	{
		logStruct(Level.DEBUG, tag, null, structure, throwable);

		return 0;
	}

	public static int verbose(String tag, String msg)
	{
		log(Level.VERBOSE, tag, null, msg, null);

		return 0;
	}


	/**
	 * dumpAbout runs at call time, while the folder creation and zipping run only when the
	 * returned Single is subscribed.
	 */
	public static Single<String> getLogsZip(LupaApplication context)
	{
		debug("Loggy", "getLogsZip");

		dumpAbout(context, "getLogsZip");

		return Single.just(true)
			.flatMap(
				aBoolean ->
				{
					File root = context.getFilesDir();

					File logs = new File(root, "logs");

					File threads = new File(logs, "files");
					File zips = new File(logs, "archives");

					zips.mkdirs();

					DateFormat df = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss_Z", Locale.US);

					String timeStamp = df.format(new Date());

					// Only the zone offset from the Z field can contain + or -, so +0300 becomes
					// p0300 and -0500 becomes m0500, which leaves a name of letters, digits and
					// underscores.
					timeStamp = timeStamp.replace("+", "p");
					timeStamp = timeStamp.replace("-", "m");

					File logsFile = new File(zips, timeStamp + ".zip");


					SerializationUtil.zip(logsFile.getAbsolutePath(), new String[] { threads.getAbsolutePath() });

					return Single.just(logsFile.getAbsolutePath());
				}
			);
	}

	public static Single<Pair<String, byte[]>> getLogsZipBytes(LupaApplication context)
	{
		FileManager fileManager = context.getFileManager();

		// The whole archive is read into memory and paired with its path.
		return getLogsZip(context).flatMap(zipPath -> Single.just(Pair.create(zipPath, fileManager.readBinaryFile(zipPath))));
	}



	public enum Level
	{
		ERROR,
		WARNING,
		INFO,
		DEBUG,
		VERBOSE,
	}

	/**
	 * Chains to whichever handler was the default when this one was constructed.
	 */
	public static class CrashHandler implements Thread.UncaughtExceptionHandler
	{
		public final Thread.UncaughtExceptionHandler defaultHandler;
		public final Logger logger = LoggerFactory.getLogger(CrashHandler.class);
		public boolean crashing = false;

		public CrashHandler()
		{
			defaultHandler = Thread.getDefaultUncaughtExceptionHandler();

			// A second construction finds a CrashHandler already installed and does not wrap it
			// again, so a crash is not logged twice.
			if (defaultHandler instanceof CrashHandler)
			{
				logger.error("Repeated call");
			}
			else
			{
				logger.debug("Ready");

				Thread.setDefaultUncaughtExceptionHandler(this);
			}
		}

		@Override
		public void uncaughtException(@NonNull Thread thread, @NonNull Throwable throwable)
		{
			// The flag limits creating the marker and logging to the first call if the handler is
			// entered again; the previous handler is called every time.
			if (!crashing)
			{
				crashing = true;

				ensureDirs();

				logger.error("It happens", throwable);
			}

			if (defaultHandler != null)
			{
				defaultHandler.uncaughtException(thread, throwable);
			}
		}
	}

	public static void installCrashHandler()
	{
        new CrashHandler();
	}
}
