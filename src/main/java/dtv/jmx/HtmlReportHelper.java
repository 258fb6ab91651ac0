package dtv.jmx;

import dtv.util.StringUtils;

/**
 * Simple helper for creating HTML reports and descriptions.
 */
public class HtmlReportHelper {

  public static final String FONT_FACE = "Arial";
  public static final String LEFT = "LEFT";
  public static final String RIGHT = "RIGHT";
  public static final String CENTER = "CENTER";
  public static final String TOP = "TOP";
  public static final String MIDDLE = "MIDDLE";
  public static final String BOTTOM = "BOTTOM";
  public static final String WHITE = "#FFFFFF";
  public static final String BLACK = "#000000";
  public static final String GREY = "#CCCCCC";
  public static final String GREEN = "#00BB00";
  public static final String YELLOW = "#FFFF00";
  public static final String RED = "#FF0000";

  private final StringBuffer sb_;

  /**
   * Initial buffer capacity in characters; the buffer still grows as needed.
   */
  public HtmlReportHelper() {
    this(1024);
  }

  public HtmlReportHelper(int capacity) {
    sb_ = new StringBuffer(capacity);
  }

  /**
   * Appends without any regard at all to formatting
   * 
   * @param o object to display
   * @return this
   */
  public HtmlReportHelper append(Object o) {
    sb_.append(o);
    return this;
  }

  /**
   * Closes the current table
   * 
   * @return this
   */
  public HtmlReportHelper closeTable() {
    sb_.append("</table>\n");
    return this;
  }

  /**
   * Closes the current table row.
   * 
   * @return this
   */
  public HtmlReportHelper closeTableRow() {
    sb_.append("</tr>\n");
    return this;
  }

  /**
   * Creates a single cell table header row for a two-column table. The cell is centered and
   * occupies two columns.
   * 
   * Used in combination with {@link #createDetailTableRow(String, String)}.
   * 
   * @param argTableName the table name to create header
   * @return this
   */
  public HtmlReportHelper createDetailTableHeader(String argTableName) {
    openTableRow();
    // Font size 2 and a span of two columns to sit above the two cells of createDetailTableRow.
    createTableCell(argTableName, 2, true, BLACK, CENTER, 2);
    closeTableRow();
    return this;
  }

  /**
   * Creates a two-cell detail row in assuming the previous table row creation method was
   * {@link #createDetailTableHeader(String)}.
   * 
   * @param argDetail the name of the detail
   * @param argValue the value of the detail
   * @return this
   */
  public HtmlReportHelper createDetailTableRow(String argDetail, String argValue) {
    openTableRow();
    createTableCell(argDetail, 1, false, BLACK, LEFT);
    createTableCell(argValue, 1, false, GREY, LEFT);
    closeTableRow();
    return this;
  }

  /**
   * Creates a table cell at normal font size with a background set to green if true or grey if
   * false
   * 
   * @param argBoolean true or false to present as green or grey
   * @return this
   */
  public HtmlReportHelper createTableCell(Boolean argBoolean) {
    // Unboxing, so a null Boolean throws rather than choosing a color.
    if (argBoolean) {
      createTableCell("", GREEN);
    } else {
      createTableCell("", GREY);
    }

    return this;
  }

  /**
   * Creates a table cell at normal font size with a background set to green if 0, yellow if 1, and
   * red if 2; other values create no cell
   * 
   * @param argThreeWay 0, 1, or 2 to present as green, yellow, or red
   * @return this
   */
  public HtmlReportHelper createTableCell(Integer argThreeWay) {
    // A null Integer throws on unboxing; values other than 0, 1 and 2 add no cell, leaving the row
    // one cell short.
    switch (argThreeWay) {
      case 0:
        createTableCell("", GREEN);
        break;

      case 1:
        createTableCell("", YELLOW);
        break;

      case 2:
        createTableCell("", RED);
        break;

      default:
        break;
    }

    return this;
  }

  /**
   * Creates a table cell depending on the type of the object: strings on grey, integers and
   * booleans as colored cells, anything else as its string form on white
   * 
   * @param argObject object to place in the cell
   * @return this
   */
  public HtmlReportHelper createTableCell(Object argObject) {
    // Type dispatch chooses the overload explicitly; a null falls through to the white cell
    // showing "null".
    if (argObject instanceof String) {
      createTableCell((String) argObject, GREY);
    } else if (argObject instanceof Integer) {
      createTableCell((Integer) argObject);
    } else if (argObject instanceof Boolean) {
      createTableCell((Boolean) argObject);
    } else {
      createTableCell(String.valueOf(argObject), WHITE);
    }

    return this;
  }

  /**
   * Creates a table cell
   * 
   * @param argText the contents of the cell
   * @param argFontSize the size of the font, default is 1 (normal)
   * @param argBold make the font bold
   * @param argBackColor the color for the background
   * @param argAlign the alignment of the text
   * @return this
   */
  public HtmlReportHelper createTableCell(String argText, int argFontSize, boolean argBold,
      String argBackColor, String argAlign) {
    createTableCell(argText, argFontSize, argBold, argBackColor, argAlign, 1);

    return this;
  }

  /**
   * Creates a table cell
   * 
   * @param argText the contents of the cell
   * @param argFontSize the size of the font, default is 1 (normal)
   * @param argBold make the font bold
   * @param argBackColor the color for the background
   * @param argAlign the alignment of the text
   * @param argColSpan the number of columns the cell occupies
   * @return this
   */
  public HtmlReportHelper createTableCell(String argText, int argFontSize, boolean argBold,
      String argBackColor, String argAlign, int argColSpan) {
    sb_.append("<td valign=");
    sb_.append(TOP);
    sb_.append(" align=");
    sb_.append(argAlign);
    sb_.append(" bgcolor=");
    sb_.append(argBackColor);
    sb_.append(" colspan=");
    sb_.append(argColSpan);
    sb_.append(">");

    // Text on a black background is drawn white, any other background gets black text.
    formatText(argText, argFontSize, argBackColor.equals(BLACK) ? WHITE : BLACK, argBold,
        false);
    sb_.append("</td>\n");

    return this;
  }

  /**
   * Creates a table cell
   * 
   * @param argText the contents of the cell
   * @param argBackColor the color for the background
   * @return this
   */
  public HtmlReportHelper createTableCell(String argText, String argBackColor) {
    createTableCell(argText, 1, false, argBackColor, LEFT);
    return this;
  }

  /**
   * Creates a table header row (black background, bold, centered)
   * 
   * @param argColumnHeaders the strings for column headers
   * @return this
   */
  public HtmlReportHelper createTableHeader(String[] argColumnHeaders) {
    openTableRow();

    for (String header : argColumnHeaders) {
      createTableCell(header, 2, true, BLACK, CENTER);
    }

    closeTableRow();

    return this;
  }

  /**
   * Creates a row of cells, one per object in argColumnData
   * 
   * @param argColumnData the objects for each column
   * @return this
   */
  public HtmlReportHelper createTableRow(Object[] argColumnData) {
    openTableRow();

    for (Object data : argColumnData) {
      createTableCell(data);
    }

    closeTableRow();

    return this;
  }

  /**
   * Creates a row of cells but provides no background formatting other than white
   * 
   * @param argColumnData the strings for each column
   * @return this
   */
  public HtmlReportHelper createTableRow(String[] argColumnData) {
    openTableRow();

    for (String data : argColumnData) {
      createTableCell(data, WHITE);
    }

    closeTableRow();

    return this;
  }

  /**
   * Creates a row of cells with the given background color
   * 
   * @param argColumnData the strings for each column
   * @param argBackColor the color of the background
   * @return this
   */
  public HtmlReportHelper createTableRow(String[] argColumnData, String argBackColor) {
    openTableRow();

    for (String data : argColumnData) {
      createTableCell(data, argBackColor);
    }

    closeTableRow();

    return this;
  }

  /**
   * Formats a font tag.
   * 
   * @param argText the text
   * @param argFontSize the font size
   * @param argFontColor the font color
   * @param argBold make the font bold
   * @param argItalicize make the font italic
   * @return this
   */
  public HtmlReportHelper formatText(String argText, int argFontSize, String argFontColor,
      boolean argBold, boolean argItalicize) {
    sb_.append("<font face=");
    sb_.append(FONT_FACE);
    sb_.append(" ");
    sb_.append("size=");
    sb_.append(argFontSize);
    sb_.append(" ");
    sb_.append("color=");
    sb_.append(argFontColor);
    sb_.append(">");

    if (argBold) {
      sb_.append("<b>");
    }

    if (argItalicize) {
      sb_.append("<i>");
    }

    // An empty or null text becomes a non-breaking space so the cell still renders with its
    // background.
    if (StringUtils.isEmpty(argText)) {
      sb_.append("&nbsp;");
    } else {
      sb_.append(argText);
    }

    // Tags close in reverse order of opening so the markup nests properly.
    if (argItalicize) {
      sb_.append("</i>");
    }

    if (argBold) {
      sb_.append("</b>");
    }

    sb_.append("</font>");

    return this;
  }

  /**
   * Creates a new table with white borders
   * 
   * @return this
   */
  public HtmlReportHelper openTable() {
    // Borders are white on every side so only the cell backgrounds show as the grid.
    sb_.append("<table border=1 ");
    sb_.append("bordercolor=");
    sb_.append(WHITE);
    sb_.append(" ");
    sb_.append("bordercolorlight=");
    sb_.append(WHITE);
    sb_.append(" ");
    sb_.append("bordercolordark=");
    sb_.append(WHITE);
    sb_.append(" ");
    sb_.append("cellpadding=2 ");
    sb_.append("cellspacing=0>\n");

    return this;
  }

  /**
   * Creates a new table row.
   * 
   * @return this
   */
  public HtmlReportHelper openTableRow() {
    sb_.append("<tr>\n");
    return this;
  }

  /**
   * Gets the HTML string
   * 
   * @return the HTML as a string
   */
  @Override
  public String toString() {
    return sb_.toString();
  }
}
