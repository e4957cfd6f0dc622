/*
 * Wraps one versioned bundle of app resources: version 0 reads from the packaged asset folder
 * "bundle/", and any other version reads from the downloaded directory bundles/<version>/bundle/
 * under the app files directory. The constructor scans the bundle for locale directories and picks
 * a locale tag from the device locale list. The two path resolvers try "<localeTag>/<path>" first
 * and then fall back to the plain path. The font, image, text, srcset and URL loaders all build on
 * those resolvers. validate checks in turn that the strings, configuration and themes load.
 */
package com.altero.pugpigbolt.domain;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Size;

import androidx.core.os.LocaleListCompat;

import com.altero.pugpig.util.XMLDOMParser;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.io.TextStore;
import com.altero.pugpigbolt.io.TextStoreAssets;
import com.altero.pugpigbolt.net.DownloaderUtils;
import com.altero.pugpigbolt.util.BitmapUtils;
import com.altero.pugpigbolt.util.FileUtils;
import com.altero.pugpigbolt.util.IRunnableWith;
import com.altero.pugpigbolt.util.StringUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class BoltBundle
{
	/**
	 * Zero selects the packaged assets; any other value selects the downloaded bundle directory
	 * for that version.
	 */
	public int    version;
	/**
	 * Lower-case tag such as "fr" or "en-gb", chosen by setLocale and used as the localized
	 * subdirectory name during path resolution.
	 */
	public String localeTag;

	/**
	 * Locale matching localeTag; setLocale always assigns a non-null value.
	 */
	public Locale preferredLocale;

	public static BoltBundle activeBundle;

	/**
	 * Locale detection runs at once, so localeTag is set before any resolver uses it; if a
	 * downloaded bundle directory is absent, detection finds nothing and falls back to en-gb.
	 */
	public BoltBundle(int version)
	{
		this.version = version;

		revalidateLocales();
	}

	/**
	 * Existence is tested by opening and closing the asset; any IOException, including a missing
	 * file, counts as absent.
	 */
	private boolean assetExistsAtPath(String assetPath)
	{
		AssetManager assetManager = App.getContext().getAssets();

		try {
			InputStream inputStream = assetManager.open(assetPath);
			inputStream.close();

			return true;
		} catch(IOException error) {
			return false;
		}
	}

	public static String getLocalBundleContainerPathForVersion(int version)
	{
		// For version 3 this joins the files directory with "bundles/3/";
		// getLocalBundlePathForVersion appends "bundle/" to it.
		return FileUtils.appendPath(App.getContext().getFilesDir().getAbsolutePath(), "bundles/" + version + "/");
	}

	private static String getLocalBundlePathForVersion(int version)
	{
		return getLocalBundleContainerPathForVersion(version) + "bundle/";
	}

	// Enumerates the local bundle and detects which locales it supports
	private String[] getSupportedLocaleTagsForBundle()
	{
		// Starting with an empty array means a failed asset listing simply yields no locales.
		String[] availableFiles = new String[0];
		HashSet<String> localeTags = new HashSet<String>();

		if (version == 0) {
			try {
				availableFiles = App.getContext().getAssets().list("bundle");
			} catch (IOException error) {
			}
		} else {
			String bundlePath = getLocalBundlePathForVersion(version);
			// File.list returns null when the directory is missing, which the null check below
			// handles.
			availableFiles = (new File(bundlePath)).list();
		}

		if (availableFiles != null) {
			for (String entry : availableFiles) {
				// An entry such as "fr/strings.xml" with exactly two components is reduced to its
				// directory name "fr".
				if (entry.endsWith("/strings.xml")) {
					// We have a localized strings.xml file
					// The directory component is actually a locale tag
					String[] entryComponents = entry.split("/");

					if (entryComponents.length == 2) {
						entry = entryComponents[0];
					}
				}

				// Only single-level, all lower-case names whose hyphen parts are each two
				// characters count: "fr" and "en-gb" pass, while "EN", "eng" and "theme.json" do
				// not.
				if (entry.contains("/")) {
					// Ignore. Subdirectory which does not contain localized strings.xml in the first
					// level.
				} else if (! entry.equals(entry.toLowerCase())) {
					// Ignore. Not a locale tag.
				} else {
					String[] localeTagComponents = entry.split("-");

					if (localeTagComponents.length > 0 && Stream.of(localeTagComponents).noneMatch(c -> c.length() != 2)) {
						localeTags.add(entry);
					}
				}
			}
		}

		// The result is never empty, which lets setLocale index its first element safely.
		if (localeTags.size() > 0) {
			App.getLog().d("Bundle detected available locales: %s", TextUtils.join(", ", localeTags));

			return localeTags.toArray(new String[0]);
		} else {
			App.getLog().d("Bundle detected NO available locales: defaulting to en-gb");

			return new String[]{"en-gb"};
		}
	}

	/**
	 * Each string element under resources maps its name attribute to its text, and a later
	 * duplicate name overwrites an earlier one. A null return means the query matched nothing.
	 */
	private static Map<String, String> loadLocalizedStringsFromFile(String localizedStringsContent)
	{
		Map<String, String> ret = null;
		XMLDOMParser parser = new XMLDOMParser(localizedStringsContent.getBytes());

		Node resources[] = parser.nodesFromQuery("resources/string");

		if (resources != null) {
			ret = new HashMap<String, String>();
			for (Node resource : resources) {
				NamedNodeMap attributes = resource.getAttributes();
				Node nameNode = attributes.getNamedItem("name");

				ret.put(nameNode.getTextContent(), resource.getTextContent());
			}
		}

		return ret;
	}

	/**
	 * With localeTag "fr", "theme.json" is tried as "bundle/fr/theme.json" and then as
	 * "bundle/theme.json". An empty string means neither exists, unlike resolveBundlePath, which
	 * returns null; callers use TextUtils.isEmpty to catch both.
	 */
	private String resolveAssetBundlePath(String relativePath)
	{
		String ret;

		// Attempt to resolve a localized resource
		ret = "bundle/" + localeTag + "/" + relativePath;
		if (! assetExistsAtPath(ret)) {
			// If localized resource doesn't exist, use global resource
			ret = "bundle/" + relativePath;
			if (! assetExistsAtPath(ret)) {
				ret = "";
			}
		}
		return ret;
	}

	private String resolveBundlePath(String relativePath)
	{
		String ret;

		// Attempt to resolve a localized resource
		ret = getLocalBundlePathForVersion(version) + localeTag + "/" + relativePath;
		if (! FileUtils.fileExistsAtPath(ret)) {
			// If localized resource doesn't exist, use global resource
			ret = getLocalBundlePathForVersion(version) + relativePath;
			if (! FileUtils.fileExistsAtPath(ret)) {
				ret = null;
			}
		}
		return ret;
	}

	/**
	 * Picks a tag in three stages and stores both the tag and a Locale built from it.
	 */
	private void setLocale(String[] localeTags)
	{
		LocaleListCompat localeList = LocaleListCompat.getDefault();
		String activeLocaleTag = null;
		Locale activePreferredLocale = null;

		List<String> localeTagsList = Arrays.asList(localeTags);

		// Step1: Attempt to resolve a preferred locale from:
		//        1) Device locale list, where entry directly matches an app locale
		//        2) Device locale list, where entry locale component without regions/scripts matches an app locale
		for (String deviceLocaleTag : localeList.toLanguageTags().toLowerCase().split(",")) {
			boolean hasMatch = false;

			// Attempt to resolve directly
			if (localeTagsList.contains(deviceLocaleTag)) {
				activeLocaleTag = deviceLocaleTag;
				hasMatch = true;
			} else {
				// Attempt to resolve locale by just the language
				String[] localeTagComponents = deviceLocaleTag.split("-");
				String localeTag = localeTagComponents.length > 0 ? localeTagComponents[0] : null;

				if (localeTag != null && localeTagsList.contains(localeTag)) {
					activeLocaleTag = localeTag;
					hasMatch = true;
				}
			}

			if (hasMatch) {
				activePreferredLocale = Locale.forLanguageTag(activeLocaleTag);
				break;
			}
		}

		// Step2: Use the LocaleListCompat to determine the closest match to our localeTags
		if (activeLocaleTag == null) {
			// getFirstMatch may return a locale outside the bundle list, so it is accepted only if
			// its lower-cased tag is in that list.
			Locale bestAppLocale = localeList.getFirstMatch(localeTags);

			if (bestAppLocale != null) {
				// Only accept the determined locale if it is a part of our list of supported locales.

				String localeTag = bestAppLocale.toLanguageTag().toLowerCase();

				if (localeTagsList.contains(localeTag)) {
					activeLocaleTag = localeTag;
					activePreferredLocale = bestAppLocale;
				}
			}

			// Step3: All options exhausted. Default to first locale in our app
			if (activeLocaleTag == null) {
				// The first element depends on the HashSet's array order, not on any ranking of
				// the tags.
				activeLocaleTag = localeTags[0];
				activePreferredLocale = Locale.forLanguageTag(activeLocaleTag);
			}
		}

		// activePreferredLocale is non-null here, because every branch that sets a tag also builds
		// a Locale.
		App.getLog().d("Bundle selected locale %s and device locale %s", activeLocaleTag, activePreferredLocale.toLanguageTag().toLowerCase());

		this.localeTag = activeLocaleTag;
		this.preferredLocale = activePreferredLocale;
	}

	/**
	 * Returns null when the font resolves in neither the localized nor the global location.
	 */
	public Typeface createTypeface(String fontPath)
	{
		Typeface ret = null;

		if (version == 0) {
			fontPath = resolveAssetBundlePath(fontPath);

			if (! TextUtils.isEmpty(fontPath)) {
				ret = Typeface.createFromAsset(App.getContext().getAssets(), fontPath);
			}
		} else {
			fontPath = resolveBundlePath(fontPath);

			if (! TextUtils.isEmpty(fontPath)) {
				ret = Typeface.createFromFile(fontPath);
			}
		}
		return ret;
	}


	public boolean fileExists(String filePath)
	{
		if (version == 0) {
			filePath = resolveAssetBundlePath(filePath);
		} else {
			filePath = resolveBundlePath(filePath);
		}
		return !TextUtils.isEmpty(filePath);
	}


	/**
	 * An http or https path is downloaded and decoded to targetSize asynchronously, and the
	 * callback is posted to the main looper, receiving null if decoding fails. A bundle path runs
	 * the callback synchronously on the calling thread via getImageDrawable, which ignores
	 * targetSize and scales to the display.
	 */
	public void getBitmapDrawable(String filePath, Size targetSize, IRunnableWith<BitmapDrawable> callback)
	{
		if (filePath.startsWith("http://") || filePath.startsWith("https://"))
		{
			// External file

			App.getDownloader().download(filePath, (response, errorMessage) -> {
				DownloaderUtils.decodeBitmapFromResponse(response, targetSize, (imageBitmap) -> {
					// Deliver the result on the main thread
					Handler uiThreadHandler = new Handler(Looper.getMainLooper());

					uiThreadHandler.post(() -> {
						callback.run(imageBitmap == null ? null : new BitmapDrawable(App.getContext().getResources(), imageBitmap));
					});
				});
			});

		} else {
			// Bundle file

			callback.run(getImageDrawable(filePath));
		}
	}

	public void getBitmapDrawable(String filePath, IRunnableWith<BitmapDrawable> callback)
	{
		getBitmapDrawable(filePath, null, callback);
	}

	/**
	 * For a downloaded bundle, a file missing from the bundle directory is looked up in the
	 * packaged assets instead, so assets act as the last fallback.
	 */
	public String getFileAsString(String bundlePath)
	{
		if (version == 0) {
			bundlePath = resolveAssetBundlePath(bundlePath);

			TextStoreAssets ts = new TextStoreAssets(App.getContext(), bundlePath);

			return ts.read();
		} else {
			String resolvedPath = resolveBundlePath(bundlePath);

			if (resolvedPath == null) {
				TextStoreAssets ts = new TextStoreAssets(App.getContext(), resolveAssetBundlePath(bundlePath));

				return ts.read();
			} else {
				TextStore ts = new TextStore(new File(resolvedPath));

				return ts.read();
			}
		}
	}

	/**
	 * Returns null for a null path, a file that cannot be resolved, or a read error. A failed read
	 * logs twice: once from the catch and once from the null check below.
	 */
	public BitmapDrawable getImageDrawable(String imagePath)
	{
		BitmapDrawable ret = null;
		InputStream imageStream = null;
		BitmapFactory.Options options = null;

		if (imagePath == null) {
			return ret;
		}
		try {
			Context context = App.getContext();
			Resources resources = context.getResources();

			if (version == 0) {
				imageStream = context.getAssets().open(resolveAssetBundlePath(imagePath));
				options = null;
			} else {
				String resolvedPath = resolveBundlePath(imagePath);

				if (!TextUtils.isEmpty(resolvedPath)) {
					imageStream = new BufferedInputStream(new FileInputStream(resolvedPath));
					// Bitmap options come from a second, separate stream, which leaves imageStream
					// unread for the decode itself.
					options = BitmapUtils.loadBitmapOptions(new FileInputStream(resolvedPath));
				}
			}
			if (imageStream != null) {
				// Images are scaled against the display's pixel width and height.
				int targetWidth = resources.getDisplayMetrics().widthPixels;
				int targetHeight = resources.getDisplayMetrics().heightPixels;
				Bitmap loadedBitmap = BitmapUtils.loadScaledBitmap(imageStream, options, targetWidth, targetHeight);
				ret = new BitmapDrawable(resources, loadedBitmap);
			}
		} catch (IOException e) {
			App.getLog().i("image load error: %s, %s", imagePath, e.getLocalizedMessage());
		}

		if (ret == null) {
			App.getLog().i("image load error: %s (not in package)", imagePath);
		}
		return ret;
	}

	/**
	 * Turns a named localisable string into a srcset of comma-separated "src [descriptor]"
	 * entries. Each relative src is re-expressed relative to the bundle root, while http and https
	 * sources pass through. Any failure, including a malformed entry, makes the whole result "".
	 */
	public String getNamedLocalisableSrcSet(final String localisableString)
	{
		String ret;
		String complexSrc = StringUtils.getNamedLocalisableString(localisableString);

		if (TextUtils.isEmpty(complexSrc)) {
			return "";
		}

		try {
			String bundlePath = getLocalBundlePathForVersion(version);
			String canonicalBundlePath = (new File(bundlePath)).getCanonicalPath() + "/";
			String stringsPath;
			StringBuilder mappedSrc;

			// Validate sources and rebase them at the bundle:
			// - https -> pass through
			// - Partial paths -> compute complete paths
			// - Localized src -> strip locale tag

			if (version == 0) {
				stringsPath = resolveAssetBundlePath("strings.xml");
			} else {
				stringsPath = resolveBundlePath("strings.xml");
			}

			if (stringsPath != null) {
				// Removes the 11 characters of "strings.xml", leaving the directory, with its
				// trailing slash, that holds the resolved strings file.
				stringsPath = stringsPath.substring(0, stringsPath.length() - 11);
				mappedSrc = new StringBuilder();

				for (String src : complexSrc.split(",")) {
					String[] pattern = src.trim().split(" ");

					if (pattern.length == 1 || pattern.length == 2) {
						String mappedPattern;

						if (mappedSrc.length() > 0) {
							mappedSrc.append(',');
						}

						// Map src
						src = pattern[0];
						if (src.startsWith("https://") || src.startsWith("http://")) {
							// Pass through
							mappedPattern = src;
						} else {
							// Normalize and rebase
							mappedPattern = (new File(stringsPath + src)).getCanonicalPath();

							// Strip bundle prefix and locale tag
							if (mappedPattern.startsWith("/bundle/")) {
								mappedPattern = mappedPattern.substring(8);
							} else if (mappedPattern.startsWith(canonicalBundlePath)) {
								mappedPattern = mappedPattern.substring(canonicalBundlePath.length());
							}
							// A source under the locale directory, such as "fr/img/a.png", is
							// reduced to "img/a.png".
							if (mappedPattern.startsWith(localeTag + "/")) {
								mappedPattern = mappedPattern.substring(localeTag.length() + 1);
							}
						}
						mappedSrc.append(mappedPattern);

						// Recompose pattern
						if (pattern.length == 2) {
							mappedSrc.append(' ');
							mappedSrc.append(pattern[1]);
						}
					} else {
						// An entry with three or more space-separated parts, for example one with
						// a double space before its descriptor, aborts the whole srcset; the catch
						// below turns that into "".
						throw new IllegalArgumentException("Malformed SrcSet");
					}
				}
				ret = mappedSrc.toString();
			} else {
				ret = "";
			}
		} catch (Exception e) {
			ret = "";
		}

		return ret;
	}

	public String getNamedLocalisableUrl(String localisableUrl)
	{
		String ret;
		String stringsPath;
		String protocolPrefix;
		String relativeUrl = StringUtils.getNamedLocalisableString(localisableUrl);

		if (version == 0) {
			stringsPath = resolveAssetBundlePath("strings.xml");
			protocolPrefix = "file:///android_asset/";
		} else {
			stringsPath = resolveBundlePath("strings.xml");
			protocolPrefix = "file://";
		}

		if (!TextUtils.isEmpty(stringsPath)) {
			try {
				// Use URI methods to rebase all reference paths
				URI rootUri = URI.create(stringsPath);
				ret = rootUri.resolve(relativeUrl).toString();
				if (!ret.startsWith("https://") && !ret.startsWith("http://")) {
					ret = protocolPrefix + ret;
				}
			} catch (IllegalArgumentException error) {
				// URI.create rejects paths with illegal characters such as spaces, and the result
				// is then "".
				ret = "";
			}
		} else {
			ret = "";
		}
		return ret;
	}

	public final Map<String, String> loadLocalizedStringBundle()
	{
		String stringsXML = getFileAsString("strings.xml");
		return loadLocalizedStringsFromFile(stringsXML);
	}

	/**
	 * Rescans the bundle and reselects the locale, so later resolutions use the updated tag.
	 */
	public void revalidateLocales()
	{
		setLocale(getSupportedLocaleTagsForBundle());
	}

	/**
	 * Each check stops at its first failure, logs the reason with the version and returns false.
	 * The strings must contain app_name, then the configuration and base theme must construct, and
	 * a dark theme is required only when the configuration has a darkmode settings item.
	 */
	public boolean validate()
	{
		Map<String, String> localizedStrings = loadLocalizedStringBundle();

		if (localizedStrings == null || localizedStrings.isEmpty() || !localizedStrings.containsKey("app_name")) {
			App.getLog().d("Bundle %d validation failed: malformed string bundle", version);

			return false;
		}

		// The bundle must have configuration and the configuration must be readable
		BoltConfig config;

		try {
			config = new BoltConfig(this);
		} catch (Exception error) {
			App.getLog().d("Bundle %d validation failed: malformed configuration - %s", version, error);

			return false;
		}

		// The bundle must have a valid base theme
		try {
			new BoltTheme(this, config, "theme.json", true);
		} catch (Exception error) {
			App.getLog().d("Bundle %d validation failed: malformed theme - %s", version, error);

			return false;
		}

		// If darkmode is enabled on the bundle, it must have a valid dark theme

		if (config.hasSettingsItem("darkmode")) {
			// Checking for the file before parsing gives a missing dark theme its own log message,
			// separate from a malformed one.
			if (!fileExists("darkTheme.json")) {
				App.getLog().d("Bundle %d validation failed: missing dark theme and darkmode settings item is enabled", version);

				return false;
			}

			try {
				new BoltTheme(this, config, "darkTheme.json", true);
			} catch (Exception error) {
				App.getLog().d("Bundle %d validation failed: malformed dark theme - %s", version, error);

				return false;
			}
		}

		return true;
	}
}
