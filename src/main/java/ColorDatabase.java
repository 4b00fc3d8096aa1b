/*
 * Holds the application's display colors in static fields, which init fills when the single shared
 * instance is created during class initialization. It supplies the default object color and its
 * "[color=r-g-b]" label prefix, the window, text and table colors, thread-state colors, seven
 * named thread colors and a 32-entry palette for CPU views. Constructing another instance runs
 * init again and overwrites every static value.
 */
import java.awt.Color;
import java.awt.SystemColor;

/**
 * Abstraction of colors for the different elements in the display.
 * To provide a class which can switch the colors in the application
 * at run time.
 */
public final class ColorDatabase
{
    /**
     * This is the first static initializer, so init has filled the other static fields before any
     * static getter runs; the later fields have no initializers that would reset them.
     */
    private static ColorDatabase pmInstance = new ColorDatabase();

    /**
     * In some places we need a default color or labels. 
     */
    private static Color m_defObject;
    private static String m_defObjectString;

    /**
     * Default colors
     */
    private static Color m_background;
    private static Color m_foreground;

    private static Color m_tableBackground;
    private static Color m_tableHighLight;
    private static Color m_tableForeground;
    private static Color m_tableLabel;

    private static Color m_textBackground;
    private static Color m_textForeground;

    private static Color[] m_threadStateColors;
    private static Color[] m_colors;
    private static String[] m_colorNames;
    private static int m_numColors;

    /** Colors for CPU threads.*/
    private static Color[] m_cpuThreadColors;
    /** Max. cpu colors constructed by init().*/
    private static final int m_cpuMaxColors = 32;

    public ColorDatabase() 
    { 
        init();
    }

    public static ColorDatabase getInstance()
    {
	return pmInstance;
    }

    /**
     * The type argument is ignored, so every object type gets the same LinkColor-based color.
     */
    public static Color getDefObjectColor(int type)
    {
	return m_defObject;
    }

    public static Color getDefObjectColor()
    {
	return m_defObject;
    }

    public static String getDefObjectColorString(int type)
    {
	return m_defObjectString;
    }

    public static String getDefObjectColorString()
    {
	return m_defObjectString;
    }


    public static Color getBackground() { return m_background; }
    public static Color getForeground() { return m_foreground; }

    public static Color getTextForeground() { return m_textForeground; }
    public static Color getTextBackground() { return m_textBackground; }

    public static Color getTableBackground() { return m_tableBackground; }
    public static Color getTableHighLight() { return m_tableHighLight; }
    public static Color getTableLabel() { return m_tableLabel; } 
    public static Color getTableForeground() { return m_tableForeground; }

    private void init() 
    {
	GlobalState gS = GlobalState.getInstance();
	// LinkColor is read as a packed integer RGB value, and this Color constructor drops any alpha
	// bits.
	m_defObject = new Color(gS.getint("LinkColor"));
	// Same [color=r-g-b] markup that BaseData.stringName builds, so labels in the default color
	// match labels of colored objects.
	m_defObjectString = new String("[color=" + m_defObject.getRed() +
				       "-" +
				       m_defObject.getGreen() +
				       "-" +
				       m_defObject.getBlue() +
				       "]" );
	m_background = SystemColor.control;
	m_foreground = SystemColor.controlText;
	if (m_foreground.getRGB() == 0) {
	    // Fall back to black when no control text color is reported
	    m_foreground = Color.black;
	}
	m_textForeground  = Color.black;
	m_textBackground  = Color.white;
	m_tableBackground = Color.white;
	m_tableHighLight  = new Color(220,220,220);
	m_tableForeground = Color.black;
	m_tableLabel      = m_tableHighLight;
        // Index 7 is never assigned; indices 8 to 10 back the flag bits tested in
        // getThreadStateColor.
        m_threadStateColors = new Color[11];
        m_threadStateColors[0]=Color.black;
        m_threadStateColors[1]=new Color(0,130,0);
        m_threadStateColors[2]=new Color(220,0,0);
        m_threadStateColors[3]=new Color(255,255,0);
        m_threadStateColors[4]=m_threadStateColors[3];
        m_threadStateColors[5]=new Color(255,130,0);
        m_threadStateColors[6]=Color.white;
        m_threadStateColors[8]=Color.gray;
        m_threadStateColors[9]=m_threadStateColors[2].darker();
        m_threadStateColors[10]=Color.blue.darker().darker();

	// m_colors and m_colorNames are parallel arrays, so getColor(n) and getColorName(n) describe
	// the same entry for n from 0 to 6.
	m_colors = new Color[7];
	m_colorNames = new String[7];
        m_colors[0] = Color.red.darker(); 
	m_colorNames[0] = new String("red");
        m_colors[1] = Color.green.darker();
	m_colorNames[1] = new String("green");
        m_colors[2] = Color.blue;
	m_colorNames[2] = new String("blue");
        m_colors[3] = Color.cyan.darker();
	m_colorNames[3] = new String("cyan");
        m_colors[4] = Color.magenta.darker();
	m_colorNames[4] = new String("magenta");
        m_colors[5] = Color.orange.darker();
	m_colorNames[5] = new String("orange");
        m_colors[6] = Color.black;
	m_colorNames[6] = new String("black");
        m_numColors = 7;

        // Init color array for cpu visualization.
        //
        m_cpuThreadColors=new Color[m_cpuMaxColors];
        // Entries 0 to 7 reuse the named colors plus pink and dark yellow; entries 8 to 31 are
        // generated below.
        m_cpuThreadColors[0]=Color.pink;
        m_cpuThreadColors[1]=m_colors[5]; // orange
        m_cpuThreadColors[2]=m_colors[1]; // green
        m_cpuThreadColors[3]=m_colors[3]; // cyan
        m_cpuThreadColors[4]=m_colors[2]; // blue
        m_cpuThreadColors[5]=m_colors[4]; // magenta
        m_cpuThreadColors[6]=m_colors[0]; // red
        m_cpuThreadColors[7]=Color.yellow.darker();

        int maxColor=255;
        int minColor=0;
        int inc=67;
        int index=8;

        // Channel values are 0, 67, 134, 201; 268 is past 255, so every loop stops before it.
        for (int g=minColor;g<maxColor;g+=inc) {
          for (int r=minColor;r<=maxColor;r+=inc) {
            for (int b=minColor;b<maxColor;b+=inc) {
              //
              // Make sure not to create very small colors.
              //
              if ((r+g+b)<320) {
                continue;
              }
              //
              // When enough colors are avail, stop constructing.
              //
              if (index >= m_cpuThreadColors.length) {
                // The palette is full when (134,201,0) passes the brightness test, so the method
                // returns there and the remaining combinations are never built.
                return;
              }
              m_cpuThreadColors[index++]=new Color(r,g,b);
            }
          }
        }
    }


    public void save()
    {
    }

    public void restore()
    {
    }

    /**
     * The number of colors of a thread defined.
     */
    public int getNumColors() { return m_numColors; }

    /**
     * Gets color n
     */
    public static Color getColor(int n) { return m_colors[n]; }
    public String getColorName(int n) { return m_colorNames[n]; }

    /**
     * Replaces the shared static colors, so every later caller of getForeground and getBackground
     * sees the new values.
     */
    public void setDefaultColors(Color fg,Color bg)
    {
        m_foreground = fg;
        m_background = bg;
	Debug.out.println("FG: " + fg + "  BG: " + bg);
    }

    /**
     * Get the color of a thread in a given thread state.
     */
    public static Color getThreadStateColor(int tS)
    {
        // Flag bits are tested in the order 0x10, 0x20, 0x40 and the first one set wins; e.g. 0x30
        // gives gray from index 8, and a state with none of these bits indexes the array directly.
        if ((tS & 0x10) != 0) return m_threadStateColors[8];
        if ((tS & 0x20) != 0) return m_threadStateColors[9];
	if ((tS & 0x40) != 0) return m_threadStateColors[10];
        return m_threadStateColors[tS];
    }

    public int getCpuThreadColorCount()
    {
      return m_cpuMaxColors;
    }

   public static Color getCpuThreadColor(int i)
   {
      // The index wraps around the 32 entries, e.g. 33 gives entry 1, the darker orange.
      return m_cpuThreadColors[i%m_cpuThreadColors.length];
   }

    /**
     * Returns the shared array itself, so changes made to it alter the colors that
     * getCpuThreadColor returns.
     */
    public static Color [] getColorArray() {
      return m_cpuThreadColors;
    }
}
