/*
 * Static helpers for the rest of the GUI: they format microsecond times and doubles as text, load
 * and cache toolbar images with a built-in fallback icon, hand out lazily built fonts scaled from
 * one stored font size, open question and error dialogs, hit-test table cells, fill a combo box
 * with a tree of event-name menus, and build JCLabel hyperlink markup. The image cache, the
 * component used for media tracking and the font fields are static and shared by every caller. The
 * media-tracking component is set by the first initImageButton call that takes an index, and
 * getRadIcon draws on that component, so such a button must be set up before getRadIcon runs. Each
 * font is fixed at its first request, using the size computed at that time.
 */
import com.dec.vt.lib.Attribute;
import com.dec.vt.lib.EventDB;
import com.dec.vt.lib.EventData;
import com.dec.vt.lib.FileNotFoundException;
import com.dec.vt.lib.Rule;
import com.dec.vt.lib.Value;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Menu;
import java.awt.MenuComponent;
import java.awt.Toolkit;
import java.awt.image.MemoryImageSource;
import java.beans.PropertyVetoException;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.NumberFormat;

import jclass.bwt.JCLabel;
import jclass.table.JCSelectEvent;
import jclass.util.JCString;

import symantec.itools.awt.ImageButton;

class Util 
{
	/**
	 * Shared flyover that every initImageButton overload registers its button and help text with.
	 */
	static HelpFlyover	m_helpFlyover = HelpFlyover.getInstance();

	// Images
	public static final int ENABLE_ON 			= 1;
	/**
	 * Each constant in the image blocks below is an index into m_imageNames and into the m_images
	 * cache; for example ENABLE_OFF 2 selects "enableOff.gif".
	 */
	public static final int ENABLE_OFF 			= 2;
	public static final int ENABLE_FLAGGED 		= 3;
    public static final int ENABLE_SUPPRESSED   = 4;

    // Severity
	public static final int SEV_ERROR_SMALL 	= 5;
	public static final int SEV_ERROR_BIG 		= 6;
	public static final int SEV_WARNING_SMALL 	= 7;
	public static final int SEV_WARNING_BIG 	= 8;
	public static final int SEV_INFO_SMALL 		= 9;
	public static final int SEV_INFO_BIG 		= 10;

	// Actions
	public static final int ACTION_ALARM 		= 11;
	public static final int ACTION_LOGON 		= 12;
	public static final int ACTION_LOGOFF 		= 13;
	public static final int ACTION_REPORT 		= 14;
	public static final int ACTION_NONE 		= 15;

	public static final int PINNED 				= 16;
	public static final int UNPINNED 			= 17;

    // Navigation
	public static final int NAV_UP 				= 18;
	public static final int NAV_DOWN 			= 19;
	public static final int NAV_ERRORS 			= 20;

	public static final int ATOM 				= 21;
	public static final int PLAY 				= 22;
	public static final int PAUSE 				= 23;
    public static final int TEMPLATE            = 24;
    public static final int DVT16               = 25;
    public static final int DVT36               = 26;
    public static final int ACTION_SUPPRESSED   = 27;
    public static final int TEMPLATE_FLAGGED_BIG= 28;
    public static final int QUESTION            = 29;
    public static final int MINI_PLAY           = 30;
    public static final int MINI_PAUSE          = 31;
	public static final int CALLSTACK  			= 32;
    public static final int DELETE              = 33;
    public static final int STOP                = 34;
    public static final int FF                  = 35;
	public static final int PROFILE_GRAPH		= 36;
	public static final int FOLDOUT_UP			= 37;
	public static final int FOLDOUT_DOWN		= 38;
	public static final int DATA_LAYOUT			= 39;
	public static final int ZOOM				= 40;
	public static final int ZOOMIN				= 41;
	public static final int ZOOMOUT				= 42;
	public static final int REORG				= 43;
	public static final int RAD					= 44;
	public static final int CPU					= 45;
	public static final int MUTEX_TOGGLE_ON		= 46;
	public static final int MUTEX_TOGGLE_OFF	= 47;
	public static final int VP_BUTTON			= 48;
	public static final int THREAD_STACK		= 49;
    

	/**
	 * Replaces only the first "%s" and returns s unchanged when there is none. For example, "Load
	 * %s now" with "x" gives "Load x now", and any later "%s" stays in place.
	 */
	public static String replacePerCentS(String s,String value)
	{
    	int ind = s.indexOf("%s");
    
    	if (ind == -1)
    	    return s;

    	return (s.substring(0,ind) + value + s.substring(ind + 2, s.length()));
	}

	/**
	 * Dividing the input by 1,000,000 gives whole seconds, and usec keeps the remaining
	 * millionths. Example: 3723500000 gives 3723 s, usec 500000, which splits into hours 1, min 2,
	 * sec 3. Precision 1 gives "01:02:03.500000", 4 gives "01:02:03.50", 5 gives "01:02:03.500", 2
	 * gives "01:02", and 3 gives "3723.500000".
	 */
	public static String formatTime(long microsecs, int precision)
	{
		long msgtime = microsecs / 1000000l;
		long usec = microsecs - msgtime * 1000000l;
		int min = (int)(msgtime / 60L);
	
		int hours = min / 60;
		// Precision 3 keeps the total seconds, so hours and minutes are never shown, as in
		// "3723.500000".
		long sec = (precision == 3) ? msgtime : msgtime - 60 * min;
		min = min - 60 * hours;

		String time = new String("");

		boolean hrs = false;

		if (precision != 3)			/* only return seconds */
		{
			// Precision 2 prints the hour field even when it is zero. For example, 125000000 gives
			// hours 0, min 2, sec 5, which becomes "00:" then "02" with no colon, and the method
			// returns "00:02" at the precision 2 check below.
			if ((hours > 0) || (precision == 2))
			{
				if (hours < 10)
					time = time.concat("0");
				time = time.concat(Integer.toString(hours) + ":");
				hrs = true;
			}

			// Minutes print when non-zero or when hours were printed, and then always with two
			// digits, so 3600 s shows "01:00:".
			if ((min > 0)||(hrs == true))
			{
				hrs = true;

				if (min < 10)
					time = time.concat("0");

				if ((precision == 1) || (precision == 4) || (precision == 5)) 	/* show hrs or minutes */
					time = time.concat(Integer.toString(min) + ":");
				else
					time = time.concat(Integer.toString(min));
			}
		}

		if (precision == 2)
			return time;

        // Seconds get a leading zero only after a higher field. 65 s at precision 1 gives
        // "01:05.000000", while 5 s gives "5.000000".
        if ( (sec < 10) && (hrs == true) ) {
            time = time.concat("0");
        }
		time = time.concat(Long.toString(sec));

		time = time.concat(".");

		// Two fraction digits come from the leading digits of the six-digit millionths, which
		// truncates rather than rounds. For example, usec 56789 gives "05".
		if (precision == 4) { 	   /* best xx.xx format */
            String bothDigits = new String("");

            bothDigits = Long.toString(usec);
            if ( usec >= 100000 ) {
                time = time.concat(bothDigits.substring(0, 2));
            } else if ( usec >= 10000 ) {
                time = time.concat("0").concat(bothDigits.substring(0, 1));
            } else {
			    time = time.concat("00");
            }
		} else if (precision == 5)	{	/* xxx.xxx format */		
            // Three fraction digits are taken the same way as two. For example, usec 4567 falls in
            // the 1000 branch and gives "00" plus "4", so "004".
            String bothDigits = new String("");

            bothDigits = Long.toString(usec);
            if ( usec >= 100000 ) {
                time = time.concat(bothDigits.substring(0, 3));
            } else if ( usec >= 10000 ) {
                time = time.concat("0").concat(bothDigits.substring(0, 2));
            } else if ( usec >= 1000 ) {
                time = time.concat("00").concat(bothDigits.substring(0, 1));
            } else {
			    time = time.concat("000");
            }
		}
		else
		{
			// The zeros bring usec up to six digits. For example, usec 500 gives "000" and then
			// "500", which shows as ".000500".
			if (usec != 0l) 
			{
				// Each pass adds one zero and multiplies by ten until the value has six digits.
				// For example, usec 42 passes through 420, 4200, 42000 and 420000, which adds four
				// zeros and then "42", giving ".000042".
				long sds = 100000L;
				long scaled = usec;
	
				// pad with leading zeros up to six digits
				while ((scaled / sds)< 1L) 
				{
					time = time.concat("0");
					scaled = 10L * scaled;
				}
			}
			else 
			{
				// A zero fraction is written as six zeros for precision 1. For precision 3 it is
				// written as two zeros, as in "3723.00". The last zero is usec itself, added below.
				if (precision == 1) 
					time = time.concat("00000");
				else
					time = time.concat("0");
			}
	
			time = time.concat(Long.toString(usec));
		}

		return time;
	}

	/**
	 * Works like formatTime, but a shown hour or minute field is always followed by a colon, and
	 * the fraction is cut to tenths or hundredths. For example, 3723560000 gives usec 560000.
	 * Precision 0 gives "01:02:03", precision 1 gives tsec 5 and "01:02:03.5", and any other
	 * precision gives tsec 56 and "01:02:03.56".
	 */
	public static String shortFormatTime(long microsecs, int precision) 
	{
		long msgtime = microsecs / 1000000l;
		long usec = microsecs - msgtime * 1000000l;
		int min = (int)(msgtime / 60L);
		long tsec;
	
		/**
		 * calculate fraction of seconds
		 */
		if (precision == 1)			/* one fractional digit */
			tsec = usec / 100000L;
		else
			tsec = usec / 10000L;
	
		int hours = min / 60;
		// Unlike formatTime, the seconds are always reduced modulo a minute, because no precision
		// here shows only seconds.
		long sec = msgtime - 60 * min;
		min = min - 60 * hours;

		String time = new String("");

		boolean hrs = false;

		if (hours > 0) 
		{
			if (hours < 10)
				time = time.concat("0");

			time = time.concat(Integer.toString(hours) + ":");
			hrs = true;
		}

		if ((min > 0)||(hrs == true)) 
		{
			hrs = true;

			if (min < 10)
				time = time.concat("0");

			time = time.concat(Integer.toString(min) + ":");
		}
			
        if ((sec < 10) && (hrs == true) )
            time = time.concat("0");
		time = time.concat(Long.toString(sec));

		if (precision == 0)
			return time;

		time = time.concat(".");

		if (precision == 1)		/* one fractional digit */
			time = time.concat(Long.toString(tsec));
			
		else if (tsec == 0l)
			time = time.concat("00");
		else {
			// Pads single hundredths. For example, usec 70000 gives tsec 7, which shows as "07".
			if (tsec < 10)
				time = time.concat("0");

			time = time.concat(Long.toString(tsec));
		}

		return time;
	}

	/**
	 * The help text is registered before the lookup, so the flyover is attached even when the
	 * image is missing. The name is resolved on the system class path. A missing resource or a
	 * vetoed property is only logged, and the button is left without the image.
	 */
	public static void initImageButton(ImageButton button, String name, String helpString)
	{
		m_helpFlyover.addComponent(button, helpString);

		URL url = ClassLoader.getSystemResource(name);
	    if (url == null)
	    {
			Debug.out.println("couldn't find " + name);
			return;
		}

		try
		{
			button.setImageURL(url);
		}
		catch (PropertyVetoException e)
		{
			Debug.out.println("couldn't set " + url + " in " + button);
			e.printStackTrace();
			return;
		}
	}

	/**
	 * Same steps as the ImageButton overload, for a VTImageButton.
	 */
	public static void initImageButton(VTImageButton button, String name, String helpString)
	{
		m_helpFlyover.addComponent(button, helpString);

		URL url = ClassLoader.getSystemResource(name);
	    if (url == null)
	    {
			Debug.out.println("couldn't find " + name);
			return;
		}

		try
		{
			button.setImageURL(url);
		}
		catch (PropertyVetoException e)
		{
			Debug.out.println("couldn't set " + url + " in " + button);
			e.printStackTrace();
			return;
		}
	}

	/**
	 * Unlike the name-based overloads, this one takes its image from the getImage cache, so a
	 * missing file gives the fallback icon instead of no image. The first button passed here
	 * becomes the shared component for media tracking and for getRadIcon.
	 */
	public static void initImageButton(VTImageButton button, int index, String helpString)
	{
		m_helpFlyover.addComponent(button, helpString);

		if (m_mediaTrackerComponent == null)
			m_mediaTrackerComponent = button;

		button.setBackground(ColorDatabase.getBackground());
		button.setImage(getImage(index));
	}

	/**
	 * Cache indexed by the image constants. It is created on first use, and a failed slot holds
	 * the shared default image, so a missing file is reported in the log only once.
	 */
	static Image [] m_images;
	/**
	 * Stays null until initImageButton is first called with an index. While it is null, getImage
	 * tracks loads against the ControlPanel instance.
	 */
	static Component	m_mediaTrackerComponent;

	/**
	 * Slot 0 is empty so that the first constant, ENABLE_ON 1, lines up with "enableOn.gif". A new
	 * image needs its constant, its name at the same position and a large enough IMAGE_MAX.
	 */
	public static String [] m_imageNames = new String [] { "",  "enableOn.gif", "enableOff.gif", "flaggedTemplate.gif", "enableSuppressed.gif",          // 1...4
														   "severityError.gif", "severityErrorBig.gif", "severityWarning.gif", "severityWarningBig.gif",  // 5...8
														   "severityInfo.gif", "severityInfoBig.gif", "actionAlarm.gif", "actionStartLog.gif",           // 9...12
														   "actionStopLog.gif", "actionReport.gif", "actionNone.gif", "pinned.gif",                      // 13...16
														   "unpinned.gif", "Up.gif", "Down.gif", "NavErrors.gif",                                        // 17...20
														   "atom.gif", "play3.gif", "stop3.gif", "template.gif",                                         // 21...24
														   "dvticon16.gif", "dvticon36.gif", "actionSuppressed.gif", "flaggedTemplateBig.gif",           // 25...28
                                                           "iconquestion.gif", "miniPlay.gif", "miniPause.gif", "callstack.gif",                          // 29...32
                                                           "deleteIcon.gif", "stop.gif", "ff.gif", "profile.gif", "foldout_up.gif", "foldout_down.gif",   // 33...38
														   "layout.gif", "zoom.gif", "zoomIn.gif", "zoomOut.gif", "reorg.gif", "rad.gif", 
														   "cpu.gif", "mutexToggle.gif", "mutexToggleOff.gif", "vpButton.gif", "threadstack.gif"};	// 39...49

	/**
	 * Size of the cache, one more than the highest constant, THREAD_STACK 49. An index of 50 or
	 * more throws ArrayIndexOutOfBoundsException.
	 */
	private static final int IMAGE_MAX = 50;

	/**
	 * Uses the same class lock as the two-argument variant, so the nested call re-enters that lock
	 * without blocking.
	 */
	static synchronized Image getImage(int index)
	{
		return getImage(index,m_mediaTrackerComponent);
	}

	/**
	 * Fallback icon, built once by getImage the first time any image fails and then shared by
	 * every failed slot.
	 */
	private static Image		m_defaultImage;
	/**
	 * Each call builds a new 16 by 16 image from packed ARGB ints in the default RGB color model,
	 * one int per pixel, row by row.
	 */
	public static Image loadDefaultImage()
	{
		int [] pixels = new int []
		{
			-7039794, -11382107, -16777101, -16777101, -12451684, -12451684, -12451684, -12451684, -12451684,
			-12451684, -16777101, -16777101, -16777101, -16240277, -15166390, -16240277, -11382107, -5394986,
			-15724412, -10878803, -3800857, -4390690, -3800866, -4390690, -4390690, -3800857, -10288979, -16777101,
			-16777101, -14039486, -15707549, -16773005, -16777101, -6513458, -5407786, -3800866, -15204212,
			-16777101, -16777101, -16777101, -16777101, -14614388, -5422403, -10853500, -14039486, -15170478,
			-16777101, -12451684, -16777101, -3270425, -20993, -3276569, -16777101, -16777101, -16777101, -16777101,
			-16777101, -16240277, -14568126, -11350438, -8690796, -9240395, -3276569, -3276569, -5963562, -65281,
			-16897, -16777101, -16777101, -16777101, -16777101, -16777101, -16777101, -16240277, -14568118,
			-15178909, -10288979, -9240395, -12451684, -16777101, -589569, -65281, -2701585, -4342306, -16777101,
			-16777101, -16777101, -16777101, -16777101, -16240277, -14572214, -16777101, -16777101, -16777101,
			-16777101, -16777101, -15204245, -16777101, -16777101, -5394986, -10263635, -16777101, -16777101,
			-5439455, -3276784, -1638400, -4384752, -16777101, -16777101, -16777101, -16777101, -16777101, -9240519,
			-16777101, -16777101, -14605940, -1, -4352851, -1114112, -1114112, -2228216, -1638400, -1114112,
			-1114112, -1114112, -3801072, -16777101, -16777101, -5439455, -13041574, -16777101, -16777101,
			-15724412, -551780, -555900, -16777101, -9737406, -12413886, -12413886, -13553309, -4906719, -1114112,
			-1114112, -9764798, -10878902, -1114112, -9764798, -16777101, -16777101, -551780, -553844, -16250765,
			-1579256, -256, -2695664, -256, -2695664, -13026982, -11927470, -3276784, -16777101, -14090141,
			-5439455, -13041574, -10263635, -2057, -560269, -15198101, -256, -3748328, -3224040, -12434854,
			-12434854, -15198101, -16777101, -15204245, -16777101, -16777101, -9240519, -4367749, -2171153,
			-4378294, -1114112, -14079645, -256, -3748328, -5388767, -5391071, -14605973, -16250765, -16777101,
			-16777101, -16777101, -16777101, -16252813, -4896157, -2712395, -3801072, -1114112, -15198101, -256,
			-15198101, -16773005, -1575160, -256, -14079645, -16777101, -16777101, -16777101, -16777101, -16777101,
			-13037461, -1585450, -549723, -9764798, -16777101, -256, -15198101, -16777101, -16773005, -3739888,
			-1048832, -14593446, -16777101, -16777101, -16777101, -16777101, -16777101, -16777101, -6513458,
			-2171153, -8684611, -15724412, -16777101, -16777101, -16777101, -14079645, -2167032, -1048832,
			-11337943, -16777101, -16777101, -16777101, -16777101, -16777101, -16777101, -14605940, -6513458,
			-3223833, -16777101, -16777101, -16777101, -16777101, -14079645, -5395167, -256
		};

		// Offset 0 and scan width 16 read the array as consecutive rows of 16 pixels.
		MemoryImageSource mis = new MemoryImageSource(16, 16, pixels, 0, 16);
		Image image = Toolkit.getDefaultToolkit().createImage(mis);
		return image;
	}

	/**
	 * Returns the cached image when present. Otherwise it loads the named resource and blocks on a
	 * MediaTracker until loading ends, because Toolkit.getImage returns before the pixels arrive.
	 * Any failure leaves the default image in the slot, so a non-null image is returned for each
	 * valid index.
	 */
	static synchronized Image getImage(int index,Component component)
	{
		if (m_images == null)
		{
			m_images = new Image[IMAGE_MAX];
		}

		if (null != m_images[index])
			return m_images[index];

		URL url;
		url = ClassLoader.getSystemResource(m_imageNames[index]);
	    if (null != url)
	    {
			m_images[index] = Toolkit.getDefaultToolkit().getImage(url);
			if (null != m_images[index])
			{
				// Only the local variable is replaced, so m_mediaTrackerComponent stays unchanged.
				// MediaTracker needs some component, so the ControlPanel instance stands in when
				// none was given.
				if (null == component)
               		component = ControlPanel.getInstance();
				MediaTracker tracker = new MediaTracker(component);
				tracker.addImage(m_images[index],0);
				try
				{
					tracker.waitForID(0);
				}
				catch (InterruptedException e)
				{
				}
				// An interrupted wait is ignored here, and only the tracker's error state decides
				// whether the image is kept.
				if (tracker.isErrorAny())
				{
					// loading failed, the default image is used below
					m_images[index] = null;
				}
			}
		}

		// Reached when the resource URL was not found, when the toolkit gave no image or when the
		// tracker reported an error.
		if (null == m_images[index])
		{
			Debug.out.println("Unable to load image " + m_imageNames[index]);
			if (m_defaultImage == null)
				m_defaultImage = loadDefaultImage();
			m_images[index] = m_defaultImage;
		}

		return m_images[index];
	}

	public static Image getRadIcon(int cpu)
	{
		// CPU icon filled with the thread color and labelled with the cpu number
		Image base = getImage(CPU);
		// getImage has already waited for the file to load, so the size can be read without an
		// image observer.
		int width = base.getWidth(null);
		int height = base.getHeight(null);
		// The off-screen image is made by the shared media-tracking component, so initImageButton
		// with an index must have run before this call.
		Image crafted = m_mediaTrackerComponent.createImage(width,height);
		Graphics g = crafted.getGraphics();
		g.drawImage(base, 0, 0, null);
		String text = Integer.toString(cpu);
		g.setFont(getBoldFont());
		FontMetrics fm = g.getFontMetrics();
		int stringwidth = fm.stringWidth(text);
		int ascent = fm.getAscent();
		g.setColor(ColorDatabase.getCpuThreadColor(cpu));
		// The fill is inset by one pixel on every side, so only the outer one-pixel border of the
		// base icon stays visible around the colored area.
		g.fillRect(1, 1, width - 2, height - 2);
		g.setColor(Color.black);
		// The text is centered on both axes. For example, a 16 by 16 icon, text 6 pixels wide and
		// an ascent of 10 give x 5 and a baseline at 3 plus 10, so 13.
		g.drawString(text, (width - stringwidth) / 2, (height - ascent) / 2 + ascent);
		return crafted;
	}

	/**
	 * Each font is created on its first request and kept for the rest of the run, so a later
	 * change to the stored font size does not affect fonts already built.
	 */
	private static Font m_defaultFont = null;
	private static Font m_textFont = null;
	private static Font m_smallFont = null;
	private static Font m_tinyFont = null;
	private static Font m_boldFont = null;
	private static Font m_ItalicFont = null;
	private static Font m_boldItalicFont = null;
	private static Font m_largeBoldFont = null;
	private static Font m_largeFont = null;
	private static Font m_objectFont = null;
	private	static Font m_boldObjectFont = null;
	private static Font m_smallTextFont = null;
	private static Font m_tinyTextFont = null;
	/**
	 * Zero means the size has not been computed yet, so a computed size of 0 is worked out again
	 * on every call.
	 */
	private static int m_defaultFontSize = 0;
    	
	/**
	 * Any version string that does not start with "1.1" counts as Java 2. For example, "1.8.0"
	 * gives true, "1.1.8" gives false and a missing property gives false.
	 */
	public static boolean isJava2() {
		String format  = System.getProperty("java.version");
		if (format != null
			&& !format.startsWith("1.1"))
			return true;
		else
			return false; 
	}

	/**
	 * Reads "FontSize" from GlobalState once, where -1 means unset and falls back to 12. On Java 2
	 * the size is reduced by 3, so an unset size gives 9 and a stored 14 gives 11.
	 */
	public static int getDefaultFontSize() {
		if ( m_defaultFontSize != 0 ) {
			return m_defaultFontSize;
		}
		GlobalState globalState = GlobalState.getInstance();
		int fontSize = globalState.getint("FontSize");
		if ( fontSize == -1 ) {
			m_defaultFontSize = 12;
		} else {
			m_defaultFontSize = fontSize;
		}
		if (isJava2()) {
			// java2: use default size-3
			m_defaultFontSize -= 3;
			Debug.out.println ("Using fontsize of JAVA2: " + m_defaultFontSize);
		}
		return m_defaultFontSize;
	}

	public static Font getBoldFont()
	{
		if (m_boldFont == null)
			m_boldFont = new Font(getDefaultFont().getName(),Font.BOLD,getDefaultFontSize());
		return m_boldFont;
	}

	/**
	 * Small and tiny sizes are 2 and 4 points under the default, so a default of 9 gives 7 and 5.
	 * Their family and style come from getDefaultFont.
	 */
	public static Font getSmallFont()
	{
		if (m_smallFont == null)
			m_smallFont = new Font(getDefaultFont().getName(),getDefaultFont().getStyle(),getDefaultFontSize()-2);
		return m_smallFont;
    }

	public static Font getTinyFont()
	{
		if (m_tinyFont == null)
			m_tinyFont = new Font(getDefaultFont().getName(),getDefaultFont().getStyle(),getDefaultFontSize()-4);
		return m_tinyFont;
	}
	public static Font getLargeBoldFont() {
		if (m_largeBoldFont == null) {
			m_largeBoldFont = new Font(getDefaultFont().getName(), Font.BOLD, getDefaultFontSize()+2);
		}
		return m_largeBoldFont;
	}

	
	public static Font getItalicFont()
	{
		if (m_ItalicFont == null)
			m_ItalicFont = new Font(getDefaultFont().getName(),Font.ITALIC,getDefaultFontSize());
		return m_ItalicFont;
	}

	public static Font getBoldItalicFont()
	{
		if (m_boldItalicFont == null)
			m_boldItalicFont = new Font(getDefaultFont().getName(),Font.BOLD+Font.ITALIC,getDefaultFontSize());
		return m_boldItalicFont;
	}

	public static Font getLargeFont()
	{
		if (m_largeFont == null)
			m_largeFont = new Font(getDefaultFont().getName(),getDefaultFont().getStyle(),getDefaultFontSize() + 2);
		return m_largeFont;
	}

	/**
	 * The text fonts are monospaced at the default size and at 2 and 4 points under it,
	 * independent of the default font's family.
	 */
	public static Font getTextFont()
	{
		if (m_textFont == null)
			m_textFont = new Font("Monospaced",Font.PLAIN,getDefaultFontSize());
		return m_textFont;
	}

	public static Font getSmallTextFont()
	{
		if (m_smallTextFont == null)
			m_smallTextFont = new Font("Monospaced",Font.PLAIN,getDefaultFontSize() - 2);
		return m_smallTextFont;
	}

	public static Font getTinyTextFont()
	{
		if (m_tinyTextFont == null)
			m_tinyTextFont = new Font("Monospaced", Font.PLAIN, getDefaultFontSize() - 4);
		return m_tinyTextFont;
	}

	/**
	 * Plain Dialog at the default size. The proportional variants above copy its family name, and
	 * some copy its style, which is plain.
	 */
	public static Font getDefaultFont()
	{
		if (m_defaultFont != null)
			return m_defaultFont;
		m_defaultFont = new Font("Dialog",Font.PLAIN,getDefaultFontSize());
		return m_defaultFont;
	}

	/**
	 * The object fonts always use TimesRoman, whatever the default family is.
	 */
	public static Font getObjectFont()
	{
		if (m_objectFont == null)
			m_objectFont = new Font("TimesRoman", Font.PLAIN, getDefaultFontSize());
		return m_objectFont;
	}

	public static Font getBoldObjectFont()
	{
		if (m_boldObjectFont == null)
			m_boldObjectFont = new Font("TimesRoman", Font.BOLD, getDefaultFontSize());
		return m_boldObjectFont;
	}
	
	
	/**
	 * The child itself is returned when it is a Frame. A null child, or a chain of parents with no
	 * Frame, falls back to the ControlPanel frame.
	 */
	public static Frame getParentFrame(Component child)
	{
        while (child != null) {
            if (child instanceof Frame)
                return (Frame)child;
            child = child.getParent();
        }
        // no frame among the ancestors, fall back to the control panel frame
        ControlPanel cp = ControlPanel.getInstance();
        return cp.getFrame();
	}
    
    /**
     * Each pattern sets a minimum and maximum number of fraction digits. "#0.0#" gives 1 to 2,
     * "#0.00#" 2 to 3 and "#0.00000#" 5 to 6, so 2.0 at one digit prints as "2.0".
     */
    private static final DecimalFormat    format0 = new DecimalFormat("#0");
    private static final DecimalFormat    format1 = new DecimalFormat("#0.0#");
    private static final DecimalFormat    format2 = new DecimalFormat("#0.00#");
    private static final DecimalFormat    format5 = new DecimalFormat("#0.00000#");
	
    /**
     * Any fractionDigits other than 0, 1 or 2 uses the five-digit pattern. For example,
     * formatDouble(1.23456, 2) uses up to three digits and gives "1.235".
     */
    public static String       formatDouble(double value, int fractionDigits)
    {
        NumberFormat fmt;
        if(fractionDigits == 0) {
            fmt = format0;
        } else if(fractionDigits == 1) {
            fmt = format1;
        } else if(fractionDigits == 2) {
            fmt = format2;
        } else {
            fmt = format5;
        }
        return fmt.format(value);
    }

    /**
     * Type -6 stores a value scaled by 100000 and type -5 a value scaled by 100. For example,
     * m_long 12345 prints as "0.12345" for type -6 and as "123.45" for type -5. Types 4 and 5
     * print the raw long, and any other type prints the stored string.
     */
    public static String formatAttribute(Attribute a) {
        Value v = a;
        switch(v.m_type)
        {
        case -6:
            return formatDouble(v.m_long / 100000.0, 5);
        case -5:
            return formatDouble(v.m_long / 100.0, 2);
        case 4:
        case 5:
            return Long.toString(v.m_long);
        default:
            return v.m_string;
        }
    }

    /**
     * Same type dispatch as formatAttribute, applied to m_max. The default case still returns
     * m_string.
     */
    public static String formatAttributeMax(Attribute a) {
        Value v = a;
        switch(v.m_type)
        {
        case -6:
            return formatDouble(v.m_max / 100000.0, 5);
        case -5:
            return formatDouble(v.m_max / 100.0, 2);
        case 4:
        case 5:
            return Long.toString(v.m_max);
        default:
            return v.m_string;
        }
    }

    /**
     * Existence is judged only by whether getFileInfo throws the library's FileNotFoundException.
     * Any other exception reaches the caller.
     */
    public static boolean fileExists(EventDB db, String fullName) {
        try {
            db.getFileInfo(fullName);
        } catch(FileNotFoundException fnfe) {
            return false;
        }
        return true;
    }
    
    
    /**
     * Returns false both for a missing path and for a path that exists but is not a directory.
     */
    public static boolean directoryExists(EventDB db, String fullName) {
        try {
            return db.getFileInfo(fullName).m_isDirectory;
        } catch(FileNotFoundException fnfe) {
            return false;
        }
    }

	/**
	 * Null or empty labels become "Yes" and "No". The true label is button 0 and also the default
	 * button, so only answer 0 gives true and any other answer from the dialog gives false.
	 */
	public static boolean showYesNoDialog(Component parent, String title, Image image, String[] text, String labelTrue, String labelFalse, long timeout) {
		String trueLabel = labelTrue;
		String falseLabel = labelFalse;
		if ( trueLabel == null || trueLabel.equals(""))
			trueLabel = "Yes";
		if ( falseLabel == null || falseLabel.equals(""))
			falseLabel = "No";
		String[] buttons = new String[2];
		buttons[0] = trueLabel;
		buttons[1] = falseLabel;
		if (showQuestionDialog(parent, title, image, text, buttons, 0, timeout) == 0) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * The answer is read only after setVisible(true) returns, and the index refers to the buttons
	 * array passed in.
	 */
	public static int showQuestionDialog(Component parent, String title, Image image, String[] text, String[] buttons, int defaultButton, long timeout) {
		QuestionDialog questionDialog = new QuestionDialog(parent, title, image, text, buttons, defaultButton, timeout);
		questionDialog.setVisible(true);
		return questionDialog.getAnswer();
	}

	/**
	 * An EXIT answer from the dialog ends the whole process with status 1.
	 */
	public static void showInternalError(String headline, String[] details, Throwable e) {
		InternalErrorDialog errorDialog = new InternalErrorDialog();
		if ( errorDialog.displayError(headline, details, e) == InternalErrorDialog.EXIT )
            System.exit(1);
	}


	/**
	 * A click counts as on the text when its x lies left of the cell's left edge plus the text
	 * width plus 10 pixels. For example, a cell at x 100 with text 40 pixels wide accepts clicks
	 * before x 150. Only cells whose class is exactly String or JCString are measured, and every
	 * other cell gives false.
	 */
	public static boolean textClickedOn(JCSelectEvent e, ResizeableJCTable t)
	{
		Graphics g = t.getGraphics();
		// The metrics come from the table's current font and remain usable after the Graphics
		// object is disposed.
		FontMetrics fm = g.getFontMetrics();
		g.dispose();
		Object cell = t.getCell(e.getRow(),e.getColumn());
		if (cell == null)
			return false;
		String s = null;
		if ("java.lang.String".equals(cell.getClass().getName()))
		{
			s = (String)cell;
		}
		else if ("jclass.util.JCString".equals(cell.getClass().getName()))
		{
			s = ((JCString)cell).getString();
		}
		else
			return false;
		int width = fm.stringWidth(s);
		if (t.getPosition(e.getRow(),e.getColumn(),null).x + width + 10 <= e.getEvent().x)
		    return false;
		return true;	
	}
    
    
	/**
	 * Builds one submenu per event group in the order it is added, nested up to three levels deep.
	 * Each menu starts with a starred entry for its whole group. A leaf can repeat the text of its
	 * own submenu, as "mutex.lock" does inside "mutex.lock".
	 */
	public static void populateComboEvents(VTComboBox t)
	{
		Menu sub;
		Menu third;
		Menu fourth;

		// fourth level submenus
		third = new Menu("mutex.lock");	  
		sub = new Menu("mutex");
		{
			third.add("mutex.lock*");
			third.add("mutex.lock");
			third.add("mutex.lock.pending");
			third.add("mutex.lock.trylock");
			sub.add("mutex*");
			sub.add("mutex.init");
			sub.add("mutex.setname");
			sub.add(third);

			// block
			third = new Menu("mutex.block");
			third.add("mutex.block*");
			third.add("mutex.block.start");
			third.add("mutex.block.end");
			sub.add(third);

			sub.add("mutex.unlock");
			sub.add("mutex.unblock");
			sub.add("mutex.destroy");
		}
		t.addSubMenu(sub);

		// third level submenus - added to second
		sub = new Menu("cond");
		{
			sub.add("cond*");
			sub.add("cond.init");
			sub.add("cond.setname");

			//signal
			third = new Menu("cond.signal");
			{
				third.add("cond.signal*");
				third.add("cond.signal");
				third.add("cond.signal.broadcast");
			}
			sub.add(third);

			sub.add("cond.unblock");

			// wait
			third = new Menu("cond.wait");
			{
				third.add("cond.wait*");
				third.add("cond.wait.start");
				third.add("cond.wait.end");

				// Deepest nesting in the tree: cond, then cond.wait, then cond.wait.timed.
				fourth = new Menu("cond.wait.timed");
				{
					fourth.add("cond.wait.timed*");
					fourth.add("cond.wait.timed.start");
					fourth.add("cond.wait.timed.end");
				}
				third.add(fourth);
			}
			sub.add(third);

			third = new Menu("cond.block");
			{
				third.add("cond.block*");
				third.add("cond.block.start");
				third.add("cond.block.end");
			}
			sub.add(third);

			sub.add("cond.sigint");
			sub.add("cond.destroy");
		}
		t.addSubMenu(sub);

		// third level submenus - added to second
		sub = new Menu("rwlock");
		{
			sub.add("rwlock*");
			sub.add("rwlock.init");
			sub.add("rwlock.setname");

			// lock
			third = new Menu("rwlock.lock");
			third.add("rwlock.lock*");
			//writer
			{
				fourth = new Menu("rwlock.lock.writer");
				{
					fourth.add("rwlock.lock.writer*");
					fourth.add("rwlock.lock.writer");
					fourth.add("rwlock.lock.writer.pending");
					fourth.add("rwlock.lock.writer.trylock");
				}
				third.add(fourth);
				
				//reader
				fourth = new Menu("rwlock.lock.reader");
				{
					fourth.add("rwlock.lock.reader*");
					fourth.add("rwlock.lock.reader");
					fourth.add("rwlock.lock.reader.pending");
					fourth.add("rwlock.lock.reader.trylock");
				}
				third.add(fourth);
			}
			sub.add(third);
			//rwlock.block
			third = new Menu("rwlock.block");
			{
				third.add("rwlock.block*");
				third.add("rwlock.block.start");
				third.add("rwlock.block.end");
			}
			sub.add(third);

			sub.add("rwlock.unblock");

			//unlock
			third = new Menu("rwlock.unlock");
			{
				third.add("rwlock.unlock*");
				third.add("rwlock.unlock.start");
				third.add("rwlock.unlock.end");
			}
			sub.add(third);

			sub.add("rwlock.destroy");

		}
		t.addSubMenu(sub);

		// second level submenus
		sub = new Menu("key");
		{
			sub.add("key*");
			sub.add("key.init");
			sub.add("key.setname");
			sub.add("key.getprop");
			sub.add("key.setprop");
			sub.add("key.destroy");  
		}
		t.addSubMenu(sub);

		// second level submenus
		sub = new Menu("thread");
		{
			sub.add("thread*");

			{
				third = new Menu("thread.init");
				third.add("thread.init*");
				third.add("thread.init");
				third.add("thread.init.pending");
				sub.add(third);
	
				sub.add("thread.start");
				sub.add("thread.terminate");
				sub.add("thread.setname");

				third = new Menu("thread.setsched");
				third.add("thread.setsched*");
				third.add("thread.setsched");
				third.add("thread.setsched.pending");
				sub.add(third);

				third = new Menu("thread.block");
				{
					third.add("thread.block*");
					third.add("thread.block.start");
					third.add("thread.block.end");
				}
				sub.add(third);
		   
				third = new Menu("thread.join");
				{
					third.add("thread.join*");
					third.add("thread.join");
					third.add("thread.join.pending");
				}
				sub.add(third);
		
				third = new Menu("thread.yield");
				{
					third.add("thread.yield*");
					third.add("thread.yield.start");
					third.add("thread.yield.end");
				}
				sub.add(third);

				sub.add("thread.kill");
				sub.add("thread.cancel");
				sub.add("thread.detach");
				sub.add("thread.setcancel");
				sub.add("thread.setprop");
				sub.add("thread.exception");
				sub.add("thread.catch");
				sub.add("thread.stackhigh");
				sub.add("thread.run");
				sub.add("thread.ready");
				sub.add("thread.migrate");
				sub.add("thread.attach");
				sub.add("thread.bind");
		    }
		}
		t.addSubMenu(sub);

		// second level submenus
		sub = new Menu("system");
		{
			sub.add("system*");
		    // third level submenus - added to second		
			// block
			third = new Menu("system.block");
				third.add("system.block*");
				third.add("system.block.start");
				third.add("system.block.end");
			sub.add(third);
		    // unblock
			third = new Menu("system.unblock");
				third.add("system.unblock*");
				third.add("system.unblock");
				third.add("system.unblock.pending");
			sub.add(third);
		}
		t.addSubMenu(sub);

		// second level submenus
		sub = new Menu("once");
		{
			sub.add("once*");
			sub.add("once.call");
			sub.add("once.call.pending");
		}
		t.addSubMenu(sub);

		// second level submenus
		sub = new Menu("trace");
		{
			sub.add("trace*");

			// third level submenus - added to second
			third = new Menu("trace.init");
				third.add("trace.init*");
				third.add("trace.init");
				third.add("trace.init.process");
				third.add("trace.init.sys-info");
				third.add("trace.init.application");
				third.add("trace.init.library");
			sub.add(third);

			sub.add("trace.setname");
			sub.add("trace.setprop");
			sub.add("trace.header");
			sub.add("trace.destroy");        
		}
		t.addSubMenu(sub);
		// Added last, after every group submenu.
		t.add("-");		
	}
	
	/**
	 * data.m_violatedRule is used as an index into the rule list. A null rule gives 0, which
	 * getEventIcon turns into no icon. The error bit wins over the warning bit, so flags 3 give
	 * SEV_ERROR_SMALL, 2 gives SEV_WARNING_SMALL and 0 gives SEV_INFO_SMALL.
	 */
	static int getEventImageID(EventData data) {
		Rule rule = (Rule)RuleSetupDialog.getInstance().getRules().elementAt(data.m_violatedRule);
		if (null == rule)
			return 0;

		int flags = RuleSetupDialog.getInstance().getTemplateForRule(rule).m_templateFlags;
		// bit 1: error template, bit 2: warning template
		if ((flags & 1) != 0) {
			return SEV_ERROR_SMALL;
		}
		if ((flags & 2) != 0) {
			return SEV_WARNING_SMALL;
		}
		return SEV_INFO_SMALL;
	}

	/**
	 * Always one of the small severity icons, or null when the rule slot is empty.
	 */
	static Image getEventIcon(EventData data)
	{
		int id = getEventImageID(data);
		if (id == 0)
			return null;
		return getImage(id);
	}

	/**
	 * Menu is itself a menu item, so a nested submenu gets the font and then has its own items
	 * handled by the recursive call, down to any depth.
	 */
	static void applyDefaultMenuFont(Menu menu) {
		Font font = Util.getDefaultFont();
		for (int i = 0; i < menu.getItemCount(); i++) {
			MenuComponent item = menu.getItem(i);
			item.setFont(font);
			if (item instanceof Menu)
				applyDefaultMenuFont((Menu)item);
		}
	}
	
    /**
     * Backslashes are doubled first, so the escapes added for brackets are not doubled again. Each
     * '[' is then escaped, and so is the first ']' after it. For example, "a\b[c]" becomes
     * "a\\b\[c\]". A ']' with no earlier '[' is left unchanged.
     */
    public static String escapeJCLabelFormating(String s) {
		int ind;
		
		ind = s.indexOf('\\');
		while (ind != -1) {
			s = s.substring(0,ind) + "\\" + s.substring(ind,s.length());
			// The search restarts two characters on, which skips both the inserted backslash and
			// the original one.
			ind = s.indexOf('\\', ind + 2);
		}
		
		ind = s.indexOf("[");
		while (ind != -1) {
			s = s.substring(0,ind) + "\\" + s.substring(ind,s.length());
			ind = s.indexOf("]",ind);
			if (ind != -1) {
				s = s.substring(0,ind) + "\\" + s.substring(ind,s.length());
				ind = s.indexOf("[", ind + 2);
			}
		}
        return s;
    }

	/**
	 * The same escaped text serves as the link target and as the visible label, with the default
	 * object color tag placed between them. For example, "a[b]" appears as "a\[b\]" in both
	 * places.
	 */
	public static JCLabel StringToHyperlink(String s)
	{
        s = escapeJCLabelFormating(s);
		StringBuffer sb = new StringBuffer("[href=").append(s).append("]");
		sb.append(ColorDatabase.getDefObjectColorString(0)).append(s).append("[/href]");
		return new JCLabel(JCString.parse(null, sb.toString()));
	}
    
    /**
     * The color tag is written from the object's own color as red-green-blue, so pure red becomes
     * "[color=255-0-0]". The result is a parsed JCString, not a JCLabel.
     */
    public static JCString ObjectToHyperlink(BaseData data) 
    {
        String s = escapeJCLabelFormating(data.name());
        StringBuffer sb = new StringBuffer("[href=").append(s).append("]");
        sb.append("[color=").append(data.color().getRed());
        sb.append("-").append(data.color().getGreen());
        sb.append("-").append(data.color().getBlue());
        sb.append("]").append(s).append("[/href]");
        return JCString.parse(null, sb.toString());
    }
}
