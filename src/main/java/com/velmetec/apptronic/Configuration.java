/*
 * Holds the app configuration as a tree of plain data classes: theme palettes, splash, header bar,
 * a button bar whose buttons can carry stream lists, an info link and a text dictionary. There are
 * no setters, so every value comes from the parsed input, and an element missing there is simply
 * not set. Images that are kept locally (splash, header bar, button bar, icons) extend Cacheable
 * and so carry a url and a lastmodified value. Buttonbar tells tab buttons (id 0 and up) from the
 * others and maps ids to tab positions, while Theme looks palettes up by name.
 */
package com.velmetec.apptronic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The application's configuration, read by XStream from config.xml
 */
public class Configuration implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * ConfigurationThread passes this id to fetchCurrentConfiguration.
	 */
	private int id;
	private String name;
	/**
	 * Kept as the raw text from the input and never parsed here.
	 */
	private String lastmodified;
	private Theme theme;
	private Splash splash;
	private Headerbar headerbar;
	private Buttonbar buttonbar;
	private Info info;
	/**
	 * Shaped the way DictionaryConverter reads it: child element names as keys, their texts as
	 * values.
	 */
	private Map<String, String> dictionary;

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getLastmodified() {
		return lastmodified;
	}

	public Theme getTheme() {
		return theme;
	}

	public Splash getSplash() {
		return splash;
	}

	public Headerbar getHeaderbar() {
		return headerbar;
	}

	public Buttonbar getButtonbar() {
		return buttonbar;
	}

	public Info getInfo() {
		return info;
	}

	public Map<String, String> getDictionary() {
		return dictionary;
	}

	/**
	 * A file that is kept in the database and fetched again when its url or
	 * lastmodified changes
	 */
	public static class Cacheable implements Serializable {
		private static final long serialVersionUID = 1L;

		private String url;
		private String lastmodified;

		public String getUrl() {
			return url;
		}

		public String getLastmodified() {
			return lastmodified;
		}
	}

	public static class Splash extends Cacheable {
		private static final long serialVersionUID = 1L;

		private String ad;

		public String getAd() {
			return ad;
		}
	}

	public static class Headerbar extends Cacheable {
		private static final long serialVersionUID = 1L;
	}

	public static class Home implements Serializable {
		private static final long serialVersionUID = 1L;
	}

	public static class Poweredby implements Serializable {
		private static final long serialVersionUID = 1L;
	}

	public static class Buttonbar extends Cacheable {
		private static final long serialVersionUID = 1L;

		/**
		 * Every button in input order, tabs and others mixed; InlineCollectionConverter reads such
		 * a list from items standing directly in the field's element.
		 */
		private List<Button> button = new ArrayList<Button>();

		/**
		 * All buttons, the tied navigation buttons (negative ids) included
		 */
		public List<Button> getAllButtons() {
			// Returns the live list, so a caller's changes change the configuration itself.
			return button;
		}

		/**
		 * The tabs: buttons with ids 0 and up, in order
		 */
		public List<Button> getButtons() {
			// A fresh list on each call, so callers may change it freely; input order is kept.
			List<Button> buttons = new ArrayList<Button>();
			for (Button b : button) {
				if (b.getId() >= 0) {
					buttons.add(b);
				}
			}
			return buttons;
		}

		/**
		 * Looks at all buttons, negative ids too; on a duplicate id the first one wins, and null
		 * means none matched.
		 */
		public Button getButtonById(int id) {
			for (Button b : button) {
				if (b.getId() == id) {
					return b;
				}
			}
			return null;
		}

		/**
		 * Position among tabs only: with ids -1, 0, 3 the id 3 gives 1, while -1 gives -1 because
		 * negative ids are never tabs, as does any id not present.
		 */
		public int getButtonIndex(int id) {
			List<Button> buttons = getButtons();
			for (int i = 0; i < buttons.size(); i++) {
				if (buttons.get(i).getId() == id) {
					return i;
				}
			}
			return -1;
		}

		public static class Button implements Serializable {
			private static final long serialVersionUID = 1L;

			private int id;
			private String name;
			private String mimetype;
			private String url;
			private String lastmodified;
			private String ad;
			private Icon icon;
			private StreamList streamlist;

			public int getId() {
				return id;
			}

			public String getName() {
				return name;
			}

			public String getMimetype() {
				return mimetype;
			}

			public String getUrl() {
				return url;
			}

			public String getLastmodified() {
				return lastmodified;
			}

			public String getAd() {
				return ad;
			}

			public Icon getIcon() {
				return icon;
			}

			public StreamList getStreamlist() {
				return streamlist;
			}
		}
	}

	public static class Icon extends Cacheable {
		private static final long serialVersionUID = 1L;
	}

	public static class Info implements Serializable {
		private static final long serialVersionUID = 1L;

		private String title;
		private String url;

		public String getTitle() {
			return title;
		}

		public String getUrl() {
			return url;
		}
	}

	public static class StreamList implements Serializable {
		private static final long serialVersionUID = 1L;

		private String name;
		private String url;
		private String lastmodified;
		/**
		 * Streams in input order; SplashFadeRunnable indexes into this list with the activity's
		 * current stream index.
		 */
		private List<Stream> stream = new ArrayList<Stream>();

		public List<Stream> getStreams() {
			return stream;
		}

		public String getName() {
			return name;
		}

		/**
		 * The background image of the stream list
		 */
		public String getUrl() {
			return url;
		}

		public String getLastmodified() {
			return lastmodified;
		}
	}

	public static class Stream implements Serializable {
		private static final long serialVersionUID = 1L;

		private int id;
		private String name;
		private String mimetype;
		private String url;
		private String ad;
		private Icon icon;
		private StreamMetaData metadata;

		public int getId() {
			return id;
		}

		public String getName() {
			return name;
		}

		public String getMimetype() {
			return mimetype;
		}

		/**
		 * The address the stream is played from
		 */
		public String getUrl() {
			return url;
		}

		public String getAd() {
			return ad;
		}

		public Icon getIcon() {
			return icon;
		}

		public StreamMetaData getMetadata() {
			return metadata;
		}
	}

	/**
	 * Where the cover of the stream's current title is found
	 */
	public static class StreamMetaData implements Serializable {
		private static final long serialVersionUID = 1L;

		private String cover;

		public String getCover() {
			return cover;
		}
	}

	public static class Theme implements Serializable {
		private static final long serialVersionUID = 1L;

		private boolean darkencolors;
		private boolean headerbarcolor;
		private boolean buttonbarcolor;
		/**
		 * Palettes in input order; getPalette returns the first one whose name matches.
		 */
		private List<Palette> palette = new ArrayList<Palette>();

		public boolean isDarkencolors() {
			return darkencolors;
		}

		public boolean isHeaderbarcolor() {
			return headerbarcolor;
		}

		public boolean isButtonbarcolor() {
			return buttonbarcolor;
		}

		public Palette getPalette(String name) {
			for (Palette p : palette) {
				// equals is called on the stored palette name, so a null argument never matches.
				if (p.name.equals(name)) {
					return p;
				}
			}
			return null;
		}

		public static class Palette implements Serializable {
			private static final long serialVersionUID = 1L;

			private String name;
			private String bg;
			private String headerbar;
			private String buttonbar;

			public String getBg() {
				return bg;
			}

			public String getHeaderbar() {
				return headerbar;
			}

			public String getButtonbar() {
				return buttonbar;
			}
		}
	}
}
