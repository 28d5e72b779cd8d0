/*
 * Provides static string helpers: a comma-separated record format, Java-literal escaping, number
 * parsing and padding, case conversion, and wildcard and regular-expression matching. The
 * appendedField methods write one record by putting a comma before each field, unless the builder
 * is empty or ends with a newline. String fields are quoted and escaped through wrapString.
 * splitStringAtComma reads such a line back, and Fields hands the pieces out in order through a
 * cursor. Every regular-expression helper goes through getMatcherForRegExp, which keeps one
 * synchronized, size-bounded cache of compiled patterns keyed by pattern text and flags.
 */
package norvinia;

import norvinia.exception.ExceptionUtil;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public final class StringUtil
{
  /**
   * Passed as the limit to String.split, a negative limit keeps trailing empty strings instead of
   * dropping them.
   */
  public static final int STRING_SPLIT_INCLUDING_TRAILING_EMPTY_STRINGS = -1;
  
  /**
   * Counts '\n' characters rather than lines, so the text is returned unchanged unless it holds
   * more newlines than numberOfLines. For example, "a\nb\nc\nd" has 3 newlines, and with
   * numberOfLines 1 it becomes "a\n... and 2 more".
   */
  public static String onlyFirstLinesOf(String text, int numberOfLines)
  {
    int numberOfLinesInString = numberOfCharsInString(text, '\n');
    if (numberOfLinesInString > numberOfLines)
    {
      StringBuilder firstLinesOfString = new StringBuilder();
      String[] lines = text.split("\n", STRING_SPLIT_INCLUDING_TRAILING_EMPTY_STRINGS);
      for (int i = 0; i < numberOfLines; i++)
      {
        firstLinesOfString.append(lines[i]);
        firstLinesOfString.append("\n");
      }
      firstLinesOfString.append("... and " + (numberOfLinesInString - numberOfLines) + " more");
      
      text = firstLinesOfString.toString();
    }
    
    return text;
  }
  
  /**
   * Every line, the last one included, gets the indent in front and a newline after it. Because
   * split drops trailing empty strings, "a\nb\n" with indent "  " becomes "  a\n  b\n" and not
   * three lines. Empty text yields the indent plus one newline.
   */
  public static String indentLines(String text, String indent)
  {
    StringBuilder sb = new StringBuilder();
    String[] lines = text.split("\n");
    for (int i = 0; i < lines.length; i++)
    {
      sb.append(indent);
      sb.append(lines[i]);
      sb.append("\n");
    }
    
    return sb.toString();
  }
  
  /**
   * Each search starts one character past the previous hit, so overlapping matches count. For
   * "aaa", "aa" and occurrence 2, the first hit is at 0, the next search starts at 1 and hits at
   * 1, and the result is 1. Returns -1 when there are fewer occurrences than asked for.
   */
  public static int indexOfOccurrence(String string, String matchText, int occurrenceNumber)
  {
    if (occurrenceNumber <= 0)
    {
      throw new IllegalArgumentException("occurrenceNumber <= 0");
    }
    
    int i = 0;
    do
    {
      int index = string.indexOf(matchText, i);
      if (index == -1) return -1;
      i = index;

      i++;
    } while (--occurrenceNumber > 0);
    
    return i - 1;
  }
  
  public static String replace(String string, String what, String replaceWith)
  {
    return replace(string, what, replaceWith, true);
  }
  
  /**
   * Rebuilds the builder around each hit and resumes searching just past the inserted replacement,
   * so text brought in by the replacement is never matched again. For example, replacing "a" with
   * "ab" in "aa" gives "aba" after the first hit, the search resumes at index 2, and the result is
   * "abab". With replaceAll false, the loop stops after the first hit.
   */
  public static String replace(String string, String what, String replaceWith, boolean replaceAll)
  {
    StringBuilder sb = new StringBuilder(string);
    int i = 0;
    do
    {
      i = sb.indexOf(what, i); 
      if (i != -1)
      {
        String a = sb.substring(0, i);
        String b = sb.substring(i + what.length());
        
        sb = new StringBuilder(a) .append(replaceWith) .append(b);
        i += replaceWith.length();
      }
    } while ((i != -1) && replaceAll);
    
    return sb.toString();
  }
  
  /**
   * Parallel tables: wrapString writes FROM[i] as TO[i], and unwrapString maps TO[i] back to
   * FROM[i]. Each TO entry is a backslash followed by one character, which is why unwrapString
   * advances by 2.
   */
  private static final char FROM[] = {'"', '\\', '\n', '\r', ','};
  private static final String TO[] = {"\\\"", "\\\\", "\\n", "\\r", "\\,"};
  /**
   * States of the splitStringAtComma scanner: between fields, inside an unquoted field, and inside
   * a quoted field.
   */
  private static final int OUTSIDE = 0;
  private static final int IN_FIELD = 1;
  private static final int IN_STRING = 2;
  
  /**
   * Skips the comma at the start of the builder and right after a newline, so each record line
   * begins with its first field and not with a separator.
   */
  public static void appendedSeparator(StringBuilder sb)
  {
    if ((sb.length() > 0) && (sb.charAt(sb.length() - 1) != '\n'))
    {
      sb.append(',');
    }
  }
  
  /**
   * A null string and an empty string are both written as two quote characters, so a reader gets
   * "" for either.
   */
  public static void appendedField(StringBuilder sb, String s)
  {
    appendedSeparator(sb);

    sb.append("\"");
    if (s != null)
    {
      wrapString(sb, s);
    }
    sb.append("\"");
  }
  
  /**
   * Each round looks for the nearest of the five special characters from start, copies the plain
   * run before it, appends that character's escape, and moves one past it. When none is left, the
   * tail is copied as is. For example, a"b,c becomes a\"b\,c.
   */
  public static void wrapString(StringBuilder dest, String src)
  {
    StringBuilder result = new StringBuilder();
    int start = 0;
    while (true)
    {
      if (start >= src.length()) break;
      
      int pos = -1;
      int best = -1;
      for (int i = 0; i < FROM.length; i++)
      {
        int k = src.indexOf(FROM[i], start);
        if (k != -1)
        {
          if ((best > k) || (best == -1))
          {
            best = k;
            pos = i;
          }
        }
      }
      
      if (best == -1)
      {
        result.append(src.substring(start));
        break;
      }
      else
      {
        result.append(src.substring(start, best));
        result.append(TO[pos]);
        start = best + 1;
      }
    }
    
    dest.append(result);
  }

  /**
   * Inverse of wrapString: each round finds the nearest two-character escape from start, appends
   * the character it stands for, and skips both characters. Text without escapes is returned as
   * is.
   */
  public static String unwrapString(String src)
  {
    StringBuilder result = new StringBuilder();
    int start = 0;
    while (true)
    {
      if (start > src.length()) break;
      
      int pos = -1;
      int best = -1;
      for (int i = 0; i < FROM.length; i++)
      {
        int k = src.indexOf(TO[i], start);
        if (k != -1)
        {
          if ((best > k) || (best == -1))
          {
            best = k;
            pos = i;
          }
        }
      }
      
      if (best == -1)
      {
        result.append(src.substring(start));
        break;
      }
      else
      {
        result.append(src.substring(start, best));
        result.append(FROM[pos]);
        start = best + 2;
      }
    }
    
    return result.toString();
  }
  
  public static String javaConstantEncodeString(String string)
  {
    return javaConstantEncodeString(string, false);
  }
  
  /**
   * Convenience form that returns the encoded text instead of appending it to a caller's builder.
   */
  public static String javaConstantEncodeString(String string, boolean ascii)
  {
    StringBuilder dest = new StringBuilder();
    javaConstantEncodeString(dest, string, ascii);
    
    return dest.toString();
  }
  
  public static void javaConstantEncodeString(StringBuilder dest, String string)
  {
    javaConstantEncodeString(dest, string, false);
  }

  public static void javaConstantEncodeString(StringBuilder dest, String string, boolean ascii)
  {
    int i;
    char c;
    
    for (i = 0; i < string.length(); i++)
    {
      c = string.charAt(i);
      switch (c)
      {
        case '\b':
        {
          dest.append("\\b");
          break;
        }

        case '\f':
        {
          dest.append("\\f");
          break;
        }
          
        case '\n':
        {
          dest.append("\\n");
          break;
        }
          
        case '\r':
        {
          dest.append("\\r");
          break;
        }
          
        case '\t':
        {
          dest.append("\\t");
          break;
        }
          
        case '\\':
        {
          dest.append("\\\\");
          break;
        }
          
        case '"':
        {
          dest.append("\\\"");
          break;
        }
          
        case '\'':
        {
          dest.append("\\'");
          break;
        }
          
        default:
        {
          // Control characters, and non-ASCII characters when requested, become unicode escapes
          if ((c < 32) || (ascii && (c >= '\200')))
          {
            dest.append("\\u");
            dest.append(String.format("%04X", (int) c));
          }
          else
          {
            dest.append(c);
          }
        }
      }
    }
  }

  public static String javaConstantDecodeString(String string)
  {
    StringBuilder result = new StringBuilder();
    
    javaConstantDecodeString(result, string);
    
    return result.toString();
  }
  
  /**
   * Reverses javaConstantEncodeString. Text without any backslash is appended unchanged without
   * scanning it.
   */
  public static void javaConstantDecodeString(StringBuilder result, String string)
  {
    if (!string.contains("\\"))
    {
      result.append(string);
      return;
    }
    
    for (int i = 0; i < string.length(); i++)
    {
      char ch = string.charAt(i);
      switch (ch)
      {
        case '\\':
        {
          // Moves the index onto the escape letter so that the loop's own increment steps past it.
          // A backslash as the last character makes charAt throw.
          i++;
          char nextCh = string.charAt(i);
          switch (nextCh)
          {
            case 'b':
            {
              result.append('\b');
              break;
            }
            case 'f':
            {
              result.append('\f');
              break;
            }
            case 'n':
            {
              result.append('\n');
              break;
            }
            case 'r':
            {
              result.append('\r');
              break;
            }
            case 't':
            {
              result.append('\t');
              break;
            }
            case '\\':
            {
              result.append('\\');
              break;
            }
            case '\'':
            {
              result.append('\'');
              break;
            }
            case '"':
            {
              result.append('\"');
              break;
            }
            case 'u':
            {
              String hexString = string.substring(i + 1, i + 5);
              i += 5 - 1;
              try
              {
                char unicodeCh = (char) Integer.parseInt(hexString, 16);
                result.append(unicodeCh);
              }
              catch (NumberFormatException ex)
              {
                throw new RuntimeException(ex);
              }
              break;
            }
            default:
            {
              // The error message quotes up to 50 characters on each side of the bad escape to
              // show where it is.
              int from = Math.max(0, i - 50);
              int to = Math.min(string.length(), i + 50);
              throw new RuntimeException("Invalid escape character: " + nextCh + " at index: " + i
                  + " in string.substring(): \"" + string.substring(from, to) + "\"");
            }
          }
          break;
        }
        default:
        {
          result.append(ch);
        }
      }
    }
  }
  
  /**
   * Numbers and booleans are written unquoted, so splitStringAtComma returns them through its
   * unquoted-field path.
   */
  public static void appendedField(StringBuilder sb, int i)
  {
    appendedSeparator(sb);
    sb.append(i);
  }
  
  public static void appendedField(StringBuilder sb, long l)
  {
    appendedSeparator(sb);
    sb.append(l);
  }
  
  public static void appendedField(StringBuilder sb, boolean b)
  {
    appendedSeparator(sb);
    sb.append(b);
  }

  /**
   * Reads the fields of one split record in order: readString, readInt and readBoolean each take
   * the field at the cursor and advance it, while readIntNoRemove reads any index without moving
   * the cursor. Reading past the last field makes List.get throw IndexOutOfBoundsException.
   */
  public static class Fields
  {
    private List<String> fields;
    private int position;

    private Fields(List<String> fields)
    {
      super();

      this.fields = fields;
    }

    public String readString()
    {
      return readString(position++);
    }

    private String readString(int position)
    {
      return fields.get(position);
    }

    public int readInt()
    {
      return stringToInt(readString());
    }

    public int readIntNoRemove(int position)
    {
      return stringToInt(readString(position));
    }

    /**
     * Only the exact text "true" gives true; any other field, such as "TRUE" or "1", gives false.
     */
    public boolean readBoolean()
    {
      return readString().equals("true");
    }
  }

  public static Fields splitStringAtCommaAsFields(String text)
  {
    return splitStringAtCommaAsFields(text, true);
  }

  /**
   * The list comes from Arrays.asList over the split array, so it has fixed size.
   */
  public static Fields splitStringAtCommaAsFields(String text, boolean changeEscapesToSpecialCharacters)
  {
    return new Fields(Arrays.asList(splitStringAtComma(text, changeEscapesToSpecialCharacters)));
  }
  
  /** Splits a comma separated line into fields; quoted fields may contain escaped characters. */
  public static String[] splitStringAtComma(String text, boolean changeEscapesToSpecialCharacters)
  {
    // The 40 is only an initial capacity; records may have any number of fields.
    List<String> fields = new ArrayList<String>(40);

    int state = OUTSIDE;
    boolean inEscape = false;
    int i = 0;
    int startPosition = i;
    
    StringBuilder sb = new StringBuilder();
    for (i = 0; i < text.length(); i++)
    {
      char ch = text.charAt(i);
      
      switch (state)
      {
        case OUTSIDE:
        {
          // The opening quote is not stored, and the field's characters are gathered in sb so that
          // escapes can be translated on the way.
          if (ch == '"')
          {
            state = IN_STRING;
            startPosition = i + 1;
          }
          else
          {
            state = IN_FIELD;
            startPosition = i;
          }
          break;
        }
        
        case IN_FIELD:
        {
          if (ch == ',')
          {
            // Unquoted fields are taken raw from the input, and no escapes are processed in them.
            String tmp = new StringBuilder(text.substring(startPosition, i)).toString();
            fields.add(tmp);
            state = OUTSIDE;
          }
          break;
        }
        
        case IN_STRING:
        {
          // Only the five escapes that wrapString writes are mapped back here.
          if (inEscape)
          {
            inEscape = false;
            
            switch (ch)
            {
              case '\\':
                sb.append('\\');
              break;
              
              case '"':
                sb.append('"');
              break;
              
              case 'n':
                sb.append('\n');
              break;
              
              case 'r':
                sb.append('\r');
              break;

              case ',':
                sb.append(',');
              break;
            }
          }
          else
          {
            // With escape handling off, backslashes are kept as ordinary characters, and the first
            // quote always ends the field.
            if ((ch == '\\') && changeEscapesToSpecialCharacters)
            {
              inEscape = true;
            }
            else 
            {
              if (ch == '"')
              {
                fields.add(sb.toString());
                sb = new StringBuilder();
                
                state = OUTSIDE;
                // skip the separator after the closing quote
                i += 1;
              }
              else
              {
                sb.append(ch);
              }
            }
          }
          break;
        }
        
        default:
        {
          throw new RuntimeException("Internal error");
        }
      }
    }
    
    // A quoted field that never gets its closing quote makes the call throw.
    if (state == IN_STRING)
    {
      throw new RuntimeException("Internal error");
    }
    else if (state == IN_FIELD)
    {
      // The last unquoted field has no comma after it, so it is added here once the input runs
      // out.
      fields.add(text.substring(startPosition, text.length()));
    }
    
    return fields.toArray(new String[fields.size()]);
  }
  
  /**
   * Any exception counts as not a number, so null and "" both give false. The same holds for the
   * long and double checks below.
   */
  public static boolean isStringAnInt(String string)
  {
    boolean result;
    
    try
    {
      Integer.parseInt(string);
      result = true;
    }
    catch (Exception ex)
    {
      result = false;
    }
    
    return result;
  }
  
  public static boolean isStringALong(String string)
  {
    boolean result;
    
    try
    {
      Long.parseLong(string);
      result = true;
    }
    catch (Exception ex)
    {
      result = false;
    }
    
    return result;
  }
  
  public static boolean isStringADouble(String string)
  {
    boolean result;
    
    try
    {
      Double.parseDouble(string);
      result = true;
    }
    catch (Exception ex)
    {
      result = false;
    }

    return result;
  }

  public static byte stringToByte(String text)
  {
    return stringToByte(text, true);
  }

  /**
   * With doThrow false, the exception is printed and 0 is returned, so a failed parse cannot be
   * told from a real 0. The same pattern holds for the int, long, float and double variants.
   */
  public static byte stringToByte(String text, boolean doThrow)
  {
    byte result = 0;
    try
    {
      result = Byte.parseByte(text);
    }
    catch (Exception ex)
    {
      if (doThrow)
      {
        throw new RuntimeException("Text: \"" + text + "\"", ex);
      }
      else
      {
        ExceptionUtil.printException(ex);
      }
    }
    return result;
  }

  public static int stringToInt(String text)
  {
    return stringToInt(text, true);
  }
  
  public static int stringToInt(String text, boolean doThrow)
  {
    int result = 0;
    try
    {
      result = Integer.parseInt(text);
    }
    catch (Exception ex)
    {
      if (doThrow)
      {
        throw new RuntimeException("Text: \"" + text + "\"", ex);
      }
      else
      {
        ExceptionUtil.printException(ex);
      }
    }
    return result;
  }
  
  public static long stringToLong(String text)
  {
    return stringToLong(text, true);
  }
  
  public static long stringToLong(String text, boolean doThrow)
  {
    long result = 0;
    try
    {
      result = Long.parseLong(text);
    }
    catch (Exception ex)
    {
      if (doThrow)
      {
        throw new RuntimeException(text, ex);
      }
      else
      {
        ExceptionUtil.printException(ex);
      }
    }
    return result;
  }
  
  public static float stringToFloat(String text)
  {
    return stringToFloat(text, true);
  }
  
  /**
   * Every comma becomes a dot before parsing, so "1,5" is read as 1.5. The double variant does the
   * same.
   */
  public static float stringToFloat(String text, boolean doThrow)
  {
    float result = 0;
    try
    {
      text = text.replaceAll(",", ".");
      result = Float.parseFloat(text);
    }
    catch (Exception ex)
    {
      if (doThrow)
      {
        throw new RuntimeException(text, ex);
      }
      else
      {
        ExceptionUtil.printException(ex);
      }
    }
    return result;
  }
  
  public static double stringToDouble(String text)
  {
    return stringToDouble(text, true);
  }
  
  public static double stringToDouble(String text, boolean doThrow)
  {
    double result = 0;
    try
    {
      text = text.replaceAll(",", ".");
      result = Double.parseDouble(text);
    }
    catch (Exception ex)
    {
      if (doThrow)
      {
        throw new RuntimeException(text, ex);
      }
      else
      {
        ExceptionUtil.printException(ex);
      }
    }
    return result;
  }

  public static String longToStringWithFixLengthWith0(long l, int length)
  {
    return longToStringWithFixLength(l, length, '0');
  }
  
  public static String longToStringWithFixLengthWithSpace(long l, int length)
  {
    return longToStringWithFixLength(l, length, ' ');
  }
  
  /**
   * Builds the sign and digits, then pads on the left through stringWithFixLength. A value longer
   * than length is returned whole and never cut.
   */
  public static String longToStringWithFixLength(long l, int length, char ch)
  {
    String result = "" + (l < 0 ? -l : l);
    if (l < 0)
    {
      result = "-" + result;
    }
    return stringWithFixLength(result, length, ch);
  }

  /**
   * One shared formatter with the default locale's grouping, so 1234567 formats as "1,234,567" in
   * an English locale.
   */
  private static DecimalFormat decimalFormat = new DecimalFormat();

  public static synchronized String intToStringWithThousands(int i)
  {
    return decimalFormat.format(i);
  }
  
  public static synchronized String intToStringWithThousands(long l)
  {
    return decimalFormat.format(l);
  }
  
  /**
   * Suffixes for successive powers of 1000, indexed by exponent / 3 in longToStringWithUnit.
   */
  private static String unit[] = {"", "K", "M", "G", "T"};
  
  /**
   * Rounds the exponent from MathUtil.log10 down to a multiple of 3 and divides the value by that
   * power of ten. The scaled value keeps two decimals below 10, one below 100, and none above. An
   * exponent beyond the unit table gets a "?" suffix instead of a letter.
   */
  public static synchronized String longToStringWithUnit(long value)
  {
    boolean negative = (value < 0);
    if (negative)
    {
      value = -value;
    }
    
    int exponent = MathUtil.log10(value);
    if (exponent > 0)
    {
      exponent--;
    }
    exponent = (exponent / 3) * 3;

    double k = Math.pow(10.0, exponent);
    double x;
    double g = value / k;
    if (g < 10.0)
    {
      x = Math.round(g * 100.0) / 100.0;
    }
    else if (g < 100.0)
    {
      x = Math.round(g * 10.0) / 10.0;
    }
    else
    {
      x = Math.round(g);
    }
    
    int index = exponent / 3;
    if (index >= unit.length)
    {
      return (negative ? "-" : "") + decimalFormat.format(x) + "?";
    }
    else
    {
      return (negative ? "-" : "") + decimalFormat.format(x) + unit[index];
    }
  }
  
  /**
   * Each search resumes one past the last hit. An empty string, or one without the character,
   * gives 0.
   */
  public static int numberOfCharsInString(String string, char whichCharacter)
  {
    int count = 0;
    int start = 0;
    do
    {
      start = string.indexOf(whichCharacter, start);
      if (start == -1)
      {
        return count;
      }
      start++;

      count++;
    }
    while (true);
  }
  
  /**
   * A zero or negative count gives an empty string.
   */
  public static String stringWithNumberOfChar(int number, char ch)
  {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < number; i++)
    {
      sb.append(ch);
    }

    return sb.toString();
  }
  
  public static String stringWithFixLength(String string, int length, char ch)
  {
    return stringWithFixLength(string, length, ch, STRING_WITH_FIX_LENGTH_ALIGN.ALIGN_RIGHT);
  }

  public enum STRING_WITH_FIX_LENGTH_ALIGN
  {
    ALIGN_LEFT,
    ALIGN_CENTER,
    ALIGN_RIGHT
  }
  
  /**
   * Pads a string that is shorter than length with ch, and returns longer strings untouched. When
   * centring, an odd amount of padding puts the extra character on the left: "ab" padded to 5 with
   * '*' gives 2 on the left and 1 on the right, so "**ab*". A length of zero or less throws.
   */
  public static String stringWithFixLength(String string, int length, char ch, STRING_WITH_FIX_LENGTH_ALIGN align)
  {
    if (length <= 0)
    {
      throw new IllegalArgumentException("length <= 0 " + length);
    }
    
    String result = string;
    if (result.length() < length)
    {
      switch (align)
      {
        case ALIGN_LEFT:
        {
          result += stringWithNumberOfChar(length - result.length(), ch);
          break;
        }
        case ALIGN_CENTER:
        {
          String left = stringWithNumberOfChar((length - result.length() + 1) / 2, ch);
          String right = stringWithNumberOfChar((length - result.length()) / 2, ch);
          
          result = left + result + right;
          break;
        }
        case ALIGN_RIGHT:
        {
          result = stringWithNumberOfChar(length - result.length(), ch) + result;
          break;
        }
        
        default:
        {
          throw new RuntimeException("Internal error: Unknown align " + align);
        }
      }
    }
    
    return result;
  }
  
  /**
   * Digit runs at least this long are treated as Long.MAX_VALUE by readNumberValue, so
   * Long.parseLong is never given a run too long to fit.
   */
  private final static long MAXIMUM_LONG_LENGTH = MathUtil.log10(Long.MAX_VALUE);
  
  /**
   * Created on the first call to getNumericStringCompare and returned by every later call.
   */
  private static Comparator<String> numericStringCompare = null;
  
  /** Compares strings case-insensitively, comparing embedded numbers by their numeric value. */
  @SuppressWarnings("static-access")
  public static final Comparator<String> getNumericStringCompare()
  {
    if (numericStringCompare == null)
    {
      numericStringCompare = new Comparator<String>()
      {
        // Walks both strings with separate indices, because digit runs compared by value may have
        // different lengths in each string. For example, "file2" sorts before "file10" because the
        // runs 2 and 10 are compared as numbers, not character by character.
        public int compare(String first, String second)
        {
          int i = 0;
          int j = 0;
          int firstStart = 0;

          int firstLength = first.length();
          int secondLength = second.length();
          do
          {
            if ((i >= firstLength) || (j >= secondLength))
            {
              break;
            }
            
            char a = first.charAt(i);
            char b = second.charAt(j);
            // A run is leading spaces followed by digits. Each run is read to its end, and the two
            // runs are compared by value.
            if ((Character.isDigit(a) || (a == ' ')) && (Character.isDigit(b) || (b == ' ')))
            {
              firstStart = i;
              i = readNumberPosition(first, i, firstLength);
              int secondStart = j;
              j = readNumberPosition(second, j, secondLength);
              
              long firstValue = readNumberValue(first, firstStart, i, firstLength);
              long secondValue = readNumberValue(second, secondStart, j, secondLength);
              // Long.MIN_VALUE marks a run that held only spaces. The indices go back to the run
              // starts so the characters are compared one by one below.
              if ((firstValue == Long.MIN_VALUE) || (secondValue == Long.MIN_VALUE))
              {
                i = firstStart;
                j = secondStart;
              }
              else if (firstValue != secondValue)
              {
                // Differing values decide the order at once. Equal values leave i and j just past
                // their runs, and the characters there are compared next.
                return MathUtil.signum(firstValue - secondValue);
              }
              
              if (i >= firstLength || j >= secondLength)
              {
                break;
              }
              
              a = first.charAt(i);
              b = second.charAt(j);
            }
            
            // Characters are compared after upper-casing and then after lower-casing, so "a" and
            // "A" count as equal and their order falls to what follows.
            if (a != b)
            {
              a = Character.toUpperCase(a);
              b = Character.toUpperCase(b);
              if (a != b)
              {
                a = Character.toLowerCase(a);
                b = Character.toLowerCase(b);
                if (a != b) return a - b;
              }
            }
            
            i++;
            j++;
          } while (true);
          
          // When one string runs out first with no difference found, the shorter one sorts first.
          return firstLength - secondLength;
        }
      };
    }
    
    return numericStringCompare;
  }

  /**
   * Skips leading spaces, then digits, and returns the index just past the run, or length if the
   * run reaches the end. For "ab 12x" from index 2, it skips the space to index 3, reads "12", and
   * returns 5.
   */
  private static int readNumberPosition(String str, int i, int length)
  {
    char ch = str.charAt(i);
    while ((ch == ' ') && (++i < length))
    {
      ch = str.charAt(i);
    }
    
    while (Character.isDigit(ch) && (++i < length))
    {
      ch = str.charAt(i);
    }
    
    return i;
  }

  /**
   * Trims the run and parses it. A run of only spaces returns Long.MIN_VALUE as a marker, and an
   * overly long run returns Long.MAX_VALUE.
   */
  private static long readNumberValue(String str, int start, int end, int length)
  {
    String substr;
    if (end - start >= length)
    {
      substr = str.substring(start);
    }
    else
    {
      substr = str.substring(start, end);
    }
    
    substr = substr.trim();
    if (substr.length() == 0)
    {
      return Long.MIN_VALUE;
    }
    else if (substr.length() >= MAXIMUM_LONG_LENGTH)
    {
      return Long.MAX_VALUE;
    }
    else
    {
      return Long.parseLong(substr);
    }
  }
  
  /**
   * Defaults for multi-wildcards: parts are split at ";", a leading "!" negates a part, and a
   * leading "~" (after any "!") makes the rest a regular expression.
   */
  public static final String DEFAULT_WILDCARD_SEPARATOR = ";";
  public static final String DEFAULT_WILDCARD_NOT_PREFIX = "!";
  public static final String DEFAULT_WILDCARD_REG_EXP_PREFIX = "~";
  public static final int DEFAULT_REG_EXP_FLAGS = Pattern.MULTILINE | Pattern.DOTALL;
  
  public static String multiWildcardError(String multiWildCard)
  {
    return multiWildcardError(multiWildCard, DEFAULT_WILDCARD_SEPARATOR, DEFAULT_WILDCARD_NOT_PREFIX, DEFAULT_WILDCARD_REG_EXP_PREFIX);
  }
  
  /**
   * Validates the regular-expression parts by matching a dummy string. It returns the
   * PatternSyntaxException message for the first part that fails to compile, or null. Plain
   * wildcard parts never raise this exception.
   */
  public static String multiWildcardError(String multiWildcard, String separator, String notPrefix, String regExpPrefix)
  {
    try
    {
      doesStringMatchMultiWildcard("Dummy", multiWildcard, separator, notPrefix, regExpPrefix, false);
    }
    catch (PatternSyntaxException ex)
    {
      return ex.getMessage();
    }
    
    return null;
  }
  
  public static boolean doesStringMatchMultiWildcard(String string, String multiWildCard, boolean caseSensitive)
  {
    return doesStringMatchMultiWildcard(string, multiWildCard, DEFAULT_WILDCARD_SEPARATOR, DEFAULT_WILDCARD_NOT_PREFIX, DEFAULT_WILDCARD_REG_EXP_PREFIX, caseSensitive);
  }
  
  /**
   * The parts are combined with OR: the first part that matches, or that fails to match when
   * negated, returns true. For "*.txt;!~.*log.*", "b.csv" matches through the negated part, while
   * "a.log" matches neither part and gives false. The separator is used as a regular expression by
   * split. Regular-expression parts must match the whole string, use the default flags and ignore
   * caseSensitive. A null or empty pattern matches everything.
   */
  public static boolean doesStringMatchMultiWildcard(String string, String multiWildCard, String separator, String notPrefix, String regExpPrefix, boolean caseSensitive)
  {
    if ((multiWildCard == null) || (multiWildCard.length() == 0))
    {
      return true;
    }
    
    String wildCards[] = multiWildCard.split(separator);
    
    for (int i = 0; i < wildCards.length; i++)
    {
      boolean not = false;
      if (wildCards[i].startsWith(notPrefix))
      {
        wildCards[i] = wildCards[i].substring(notPrefix.length());
        not = true;
      }
      
      if (wildCards[i].startsWith(regExpPrefix))
      {
        boolean matches = doesStringMatchRegExp(string, wildCards[i].substring(regExpPrefix.length()));
        if (matches != not)
        {
          return true;
        }
      }
      else
      {
        if (doesStringMatchWildcard(string, wildCards[i], caseSensitive) != not)
        {
          return true;
        }
      }
    }
    
    return false;
  }
  
  public static int indexOfFirstRegExpMatch(String string, String regExp)
  {
    return indexOfFirstRegExpMatch(string, regExp, Pattern.MULTILINE | Pattern.DOTALL);
  }
  
  /**
   * Uses find, so the match may start anywhere. Returns its start index, or -1 when there is none.
   */
  public static int indexOfFirstRegExpMatch(String string, String regExp, int flags)
  {
    Matcher m = getMatcherForRegExp(string, regExp, flags);
    if (m.find())
    {
      return m.start();
    }
    else
    {
      return -1;
    }
  }
  
  public static String[] getMatchesForRegExp(String string, String regExp)
  {
    return getMatchesForRegExp(string, regExp, Pattern.MULTILINE | Pattern.DOTALL);
  }
  
  /**
   * Collects the full text (group 0) of each successive non-overlapping match found by find.
   */
  public static String[] getMatchesForRegExp(String string, String regExp, int flags)
  {
    Matcher m = getMatcherForRegExp(string, regExp, flags);
    List<String> result = new ArrayList<String>();
    while (m.find())
    {
      result.add(m.group(0));
    }
    
    return result.toArray(new String[result.size()]);
  }
  
  public static String getFirstGroupForRegExp(String string, String regExp)
  {
    return getFirstGroupForRegExp(string, regExp, Pattern.MULTILINE | Pattern.DOTALL);
  }
  
  /**
   * The flat group list must hold at most one entry: several groups, or several matches, make it
   * throw. No entry returns null, and a group that took no part in the match also comes back as
   * null.
   */
  public static String getFirstGroupForRegExp(String string, String regExp, int flags)
  {
    String groupsForRegExp[] = getGroupsForRegExpAsFlatArray(string, regExp, flags);
    if (groupsForRegExp.length > 1)
    {
      throw new RuntimeException("groupsForRegExp.length > 1 (" + groupsForRegExp.length + ") for string \"" + string + "\", regExp: \"" + regExp + "\" and flags: " + flags);
    }
    else if (groupsForRegExp.length == 0)
    {
      return null;
    }
    else
    {
      return groupsForRegExp[0];
    }
  }
  
  public static String[] getGroupsForRegExpAsFlatArrayWithValidation(int length, String string, String regExp)
  {
    return getGroupsForRegExpAsFlatArrayWithValidation(length, string, regExp, Pattern.MULTILINE | Pattern.DOTALL);
  }
  
  /**
   * Throws unless the flat list holds exactly length entries, so callers can index the result
   * without checking.
   */
  public static String[] getGroupsForRegExpAsFlatArrayWithValidation(int length, String string, String regExp, int flags)
  {
    String groupsForRegExpAsFlatArray[] = getGroupsForRegExpAsFlatArray(string, regExp, flags);
    if (groupsForRegExpAsFlatArray.length != length)
    {
      throw new RuntimeException("groupsForRegExpAsFlatArray.length != " + length + " (" + groupsForRegExpAsFlatArray.length + " != " + length + ") for string: \"" + string + "\", regExp: \"" + regExp + "\" and flags: " + flags);
    }
    
    return groupsForRegExpAsFlatArray;
  }
  
  public static String[] getGroupsForRegExpAsFlatArray(String string, String regExp)
  {
    return getGroupsForRegExpAsFlatArray(string, regExp, Pattern.MULTILINE | Pattern.DOTALL);
  }
  
  /**
   * Lists groups 1 and up of every match in order, leaving out group 0. For "a=1,b=2" with
   * (\w)=(\d) the result is a, 1, b, 2.
   */
  public static String[] getGroupsForRegExpAsFlatArray(String string, String regExp, int flags)
  {
    Matcher m = getMatcherForRegExp(string, regExp, flags);
    List<String> result = new ArrayList<String>();
    
    while (m.find())
    {
      for (int i = 0, groupCount = m.groupCount(); i < groupCount; i++)
      {
        result.add(m.group(i + 1));
      }
    }
    
    return result.toArray(new String[result.size()]);
  }
  
  public static String[][] getGroupsForRegExpAs2DimensionsArray(String string, String regExp)
  {
    return getGroupsForRegExpAs2DimensionsArray(string, regExp, Pattern.MULTILINE | Pattern.DOTALL);
  }
  
  /**
   * One row per match, each holding that match's groups from 1 up.
   */
  public static String[][] getGroupsForRegExpAs2DimensionsArray(String string, String regExp, int flags)
  {
    Matcher m = getMatcherForRegExp(string, regExp, flags);
    List<String[]> result = new ArrayList<String[]>();
    
    while (m.find())
    {
      String[] subResult = new String[m.groupCount()];
      result.add(subResult);
      
      for (int i = 0; i < subResult.length; i++)
      {
        subResult[i] = m.group(i + 1);
      }
    }
    
    return result.toArray(new String[result.size()][]);
  }
  
  public static String getFirstNamedGroupForRegExp(String string, String regExp, String groupName)
  {
    return getFirstNamedGroupForRegExp(string, regExp, groupName, Pattern.MULTILINE | Pattern.DOTALL);
  }
  
  /**
   * Uses matches, so the whole string must match the pattern. A group name the pattern lacks makes
   * Matcher.group throw IllegalArgumentException.
   */
  public static String getFirstNamedGroupForRegExp(String string, String regExp, String groupName, int flags)
  {
    Matcher m = getMatcherForRegExp(string, regExp, flags);
    if (m.matches())
    {
      return m.group(groupName);
    }
    else
    {
      return null;
    }
  }
  
  public static boolean doesStringMatchRegExp(String string, String regExp)
  {
    return doesStringMatchRegExp(string, regExp, Pattern.MULTILINE | Pattern.DOTALL);
  }
  
  /**
   * True only when the whole string matches, not just a part of it.
   */
  public static boolean doesStringMatchRegExp(String string, String regExp, int flags)
  {
    Matcher matcher = getMatcherForRegExp(string, regExp, flags);
    boolean matches = matcher.matches();
    
    return matches;
  }
  
  /**
   * Cache key pairing the pattern text with its flags. hashCode uses only the text while equals
   * also compares the flags, so one pattern compiled with different flags gives separate entries
   * in the same bucket.
   */
  private static class RegExpFlag
  {
    private String regExp;
    private int flags;
    
    public RegExpFlag(String regExp, int flags)
    {
      super();
      this.regExp = regExp;
      this.flags = flags;
    }
    
    public boolean equals(Object obj)
    {
      if (!(obj instanceof RegExpFlag))
      {
        throw new RuntimeException("!(obj instanceof RegExpFlag) " + obj.getClass() + " " + obj);
      }
      
      RegExpFlag regExpFlag = (RegExpFlag) obj;
      return regExpFlag.regExp.equals(this.regExp) && (regExpFlag.flags == this.flags);
    }
    
    public int hashCode()
    {
      return regExp.hashCode();
    }
    
    @Override
    public String toString()
    {
      return regExp + ", " + flags;
    }
  }
  
  /**
   * Both settings are public and are read on every getMatcherForRegExp call. Lowering
   * patternCacheSize later removes at most one old entry per new pattern.
   */
  public static boolean usePatternCache = true;
  public static int patternCacheSize = 500;
  /**
   * A default LinkedHashMap keeps insertion order, so its first key is always the pattern stored
   * earliest. Lookups do not reorder it.
   */
  private static LinkedHashMap<RegExpFlag, Pattern> regExpCache = new LinkedHashMap<RegExpFlag, Pattern>();
  
  public static Matcher getMatcherForRegExp(String string, String regExp)
  {
    return getMatcherForRegExp(string, regExp, Pattern.MULTILINE | Pattern.DOTALL);
  }
  
  /**
   * Lookup, compilation and eviction all happen under the cache's lock. Only the Pattern is
   * shared, and each call gets its own Matcher. With the cache off, every call compiles the
   * pattern again.
   */
  public static Matcher getMatcherForRegExp(String string, String regExp, int flags)
  {
    Matcher m;
    if (usePatternCache)
    {
      Pattern pattern;
      synchronized (regExpCache)
      {
        RegExpFlag regExpFlag = new RegExpFlag(regExp, flags);
        pattern = regExpCache.get(regExpFlag);
        if (pattern == null)
        {
          pattern = Pattern.compile(regExp, flags);
          regExpCache.put(regExpFlag, pattern);
          
          // drop the oldest entry when the cache is full
          if (regExpCache.size() > patternCacheSize)
          {
            // The first key in iteration order is the earliest inserted, even if it was used a
            // moment ago.
            Iterator<RegExpFlag> hashSetIterator = regExpCache.keySet().iterator();
            hashSetIterator.next();
            hashSetIterator.remove();
          }
        }
      }
      m = pattern.matcher(string);
    }
    else
    {
      Pattern pattern = Pattern.compile(regExp, flags);
      m = pattern.matcher(string);
    }
    return m;
  }
  
  /**
   * Takes the same lock as getMatcherForRegExp, so a clear cannot interleave with a lookup or
   * insert.
   */
  public static void clearPatternCache()
  {
    synchronized (regExpCache)
    {
      regExpCache.clear();
    }
  }
  
  /** Matches name against a wildcard pattern in which '*' stands for any sequence of characters. */
  public static boolean doesStringMatchWildcard(String name, String searchName, boolean caseSensitiveSearch)
  {
    // An empty pattern, or a lone "*", matches any name.
    if (searchName.equals("") || searchName.equals("*"))
    {
      return true;
    }
    
    // Case-insensitive search lower-cases both sides once up front, so all later comparisons can
    // be exact.
    if (!caseSensitiveSearch)
    {
      name = name.toLowerCase();
      searchName = searchName.toLowerCase();
    }
    
    // Without any star, the pattern must equal the name exactly.
    if (searchName.indexOf('*') == -1)
    {
      return name.equals(searchName);
    }
    else
    {
      // Consumes the pattern one segment at a time, where segments are the text between stars, and
      // cuts matched text off the front of name. star records that a star came before the current
      // segment.
      String toProcess = searchName;
      boolean star = false;
      while (toProcess.length() > 0)
      {
        while ((toProcess.length() > 0) && (toProcess.charAt(0) == '*'))
        {
          star = true;
          toProcess = toProcess.substring(1);
        }
        
        int idx = toProcess.indexOf('*');
        String sub;
        if (idx == -1)
        {
          sub = toProcess;
          toProcess = "";
        }
        else
        {
          sub = toProcess.substring(0, idx);
          toProcess = toProcess.substring(idx);
        }
        
        // A middle segment after a star is found at its first occurrence anywhere, and the name is
        // cut just after it. The first segment with no star before it must be a prefix of the
        // name.
        if (toProcess.length() > 0)
        {
          if (star)
          {
            idx = name.indexOf(sub);
            if (idx != -1)
            {
              name = name.substring(idx + sub.length());
            }
            else
            {
              return false;
            }
          }
          else
          {
            if (name.startsWith(sub))
            {
              name = name.substring(sub.length());
            }
            else
            {
              return false;
            }
          }
        }
        else
        {
          // The last segment must end the name after a star, or be the whole remaining name
          // otherwise. For "a*b*c" and "axbyc": "a" is a prefix, "b" is found leaving "yc", and
          // "yc" ends with "c", so the result is true.
          if (star)
          {
            return name.endsWith(sub);
          }
          else
          {
            return name.equals(sub);
          }
        }
      }
      
      // Reached only when the pattern ends with a star, so whatever is left of the name is
      // accepted.
      return true;
    }
  }
  
  /**
   * Maps a negative byte to its unsigned value, then writes exactly eight bits, most significant
   * first. For example, -1 becomes 255 and "11111111", and 5 gives "00000101".
   */
  public static String byteToBitString(byte b)
  {
    String result = "";
    long l;
    if (b < 0)
    {
      l = 255 + b + 1;
    }
    else
    {
      l = b;
    }
    
    long mod = 1;
    do
    {
      result = ((l % (mod * 2)) / mod) + result;
      mod *= 2;
    }
    while (mod < (1 << 8));
    
    return result;
  }
  
  public static String intToBitString(int i)
  {
    return intToBitString(i, -1);
  }
  
  public static String intToBitString(int i, int length)
  {
    String result = "";
    long mod = 1;
    long l;
    if (i < 0)
    {
      l = (1L << 32) + i;
    }
    else
    {
      l = i;
    }
    
    // With a positive length, exactly that many low bits are written with leading zeros, so 5 with
    // length 4 gives "0101".
    if (length > 0)
    {
      for (int j = 0; j < length; j++)
      {
        result = ((l % (mod * 2)) / mod) + result;
        mod *= 2;
      }
    }
    else
    {
      do
      {
        int bit = (int) ((l % (mod * 2)) / mod);
        result = bit + result;
        mod *= 2;
      }
      while (l >= mod);
    }
    
    return result;
  }

  /**
   * Reads the bits most significant first, doubling at each step, so "0101" gives 5 and an empty
   * string gives 0. Any character other than 0 or 1 throws.
   */
  public static int bitStringToInt(String str)
  {
    int result = 0;
    
    for (int i = 0; i < str.length(); i++)
    {
      if ((str.charAt(i) != '0') && (str.charAt(i) != '1'))
      {
        throw new RuntimeException("Wrong char " + str.charAt(i) + " i " + str);
      }
      
      result = result * 2 + ((str.charAt(i) == '1') ? 1 : 0);
    }
    
    return result;
  }
  
  /**
   * Upper-case hex digits, indexed by digit value.
   */
  public static final char HEX[] =
  {
    '0', '1', '2', '3', '4', '5', '6', '7',
    '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'
  };

  public static String toHex(int number)
  {
    return toHex(number, 0);
  }
  
  /**
   * Builds digits from the least significant end by repeated division by 16. Zero gives "0". A
   * positive fixLength pads with zeros on the left and never truncates, so 255 with fixLength 4
   * gives "00FF". Negative arguments throw.
   */
  public static String toHex(int number, int fixLength)
  {
    if (number < 0)
    {
      throw new RuntimeException("number < 0");
    }
    
    if (fixLength < 0)
    {
      throw new RuntimeException("minLength < 0");
    }

    String result = "";

    while (number > 0)
    {
      char ch = HEX[number % 16];
      result = ch + result;

      number /= 16;
    }
    
    if (result.length() == 0)
    {
      result = "0";
    }
    
    if (fixLength > 0)
    {
      result = stringWithFixLength(result, fixLength, '0');
    }

    return result;
  }
  
  /**
   * An empty string makes charAt throw.
   */
  public static char lastChar(String str)
  {
    return str.charAt(str.length() - 1);
  }
  
  /**
   * Null and empty strings are returned as they are, and only the first character is changed.
   */
  public static String firstCharUpperCase(String string)
  {
    if ((string == null) || (string.length() == 0))
    {
      return string;
    }
    else
    {
      return string.substring(0, 1).toUpperCase() + string.substring(1);
    }
  }

  /**
   * Upper-cases the first character and each character right after a space, leaving all others as
   * they are. After each change, i jumps to the next space and the loop's increment moves it onto
   * the following character. For example, "hello big world" becomes "Hello Big World", and "" is
   * returned unchanged.
   */
  public static String toWordCase(String string)
  {
    String result = string;

    for (int i = 0; result.length() >= i + 1; i++)
    {
      String a, b, c;
      a = result.substring(0, i);
      b = result.substring(i, i + 1).toUpperCase();
      c = result.substring(i + 1);

      result = a + b + c;

      i = result.indexOf(' ', i + 1);
      if (i == -1)
      {
        break;
      }
    }

    return result;
  }
  
  /**
   * Upper-cases the first character and the first non-space character after each period. It stops
   * once a period, or the spaces after it, reach the last character. For example, "one. two"
   * becomes "One. Two".
   */
  public static String toSentenceCase(String string)
  {
    String result = string;
    
    int i = 0;
    while (true)
    {
      String a, b, c;
      a = result.substring(0, i);
      b = result.substring(i, i + 1).toUpperCase();
      c = result.substring(i + 1);
      
      result = a + b + c;
      
      i = result.indexOf('.', i + 1);
      if (i == -1)
      {
        break;
      }
      
      i++;
      if (i + 1 >= result.length())
      {
        break;
      }
      while (result.charAt(i) == ' ')
      {
        i++;
        if (i + 1 >= result.length())
        {
          return result;
        }
      }
    }
    
    return result;
  }

  /**
   * Splits at underscores and spaces, lower-cases each piece, and upper-cases only the character
   * right after each separator. For example, "MY_FIELD name" becomes "myFieldName". A separator at
   * the very end is dropped.
   */
  public static String toCamelCase(String string)
  {
    String result = "";
    int startIndex = 0;

    while (true)
    {
      int underscoreIndex = string.indexOf('_', startIndex);
      int spaceIndex = string.indexOf(' ', startIndex);
      if ((underscoreIndex == -1) && (spaceIndex == -1))
      {
        result += string.substring(startIndex).toLowerCase();
        return result;
      }

      if (underscoreIndex == -1)
      {
        underscoreIndex = Integer.MAX_VALUE;
      }
      if (spaceIndex == -1)
      {
        spaceIndex = Integer.MAX_VALUE;
      }

      int nextIndex = Math.min(underscoreIndex, spaceIndex);
      result += string.substring(startIndex, nextIndex).toLowerCase();
      if (nextIndex + 1 >= string.length())
      {
        return result;
      }

      result += Character.toUpperCase(string.charAt(nextIndex + 1));
      startIndex = nextIndex + 2;
    }
  }
  
  /**
   * Puts an underscore before an upper-case letter that follows a lower-case one, lower-casing
   * that letter, and turns each space into an underscore. For example, "myFieldName" becomes
   * "my_field_name". An upper-case letter after another upper-case letter or a digit is kept as
   * is, so "HTTPServer" does not change.
   */
  public static String toUnderscoreCase(String string)
  {
    boolean lastLowerCase = false;
    String result = "";
    for (int i = 0; i < string.length(); i++)
    {
      char ch = string.charAt(i);
      if ((Character.isUpperCase(ch) && lastLowerCase) || (ch == ' '))
      {
        result += "_";
        if (ch != ' ')
        {
          result += Character.toLowerCase(ch);
          lastLowerCase = false;
        }
        else
        {
          lastLowerCase = false;
        }
      }
      else
      {
        lastLowerCase = Character.isLowerCase(ch);
        result += ch;
      }
    }
    
    return result;
  }
  
  /**
   * Treats two nulls as equal and null as unequal to any string, and otherwise uses String.equals.
   */
  public static boolean stringEquals(String string1, String string2)
  {
    boolean result;
    if ((string1 == null) || (string2 == null))
    {
      result = (string1 == string2);
    }
    else
    {
      result = string1.equals(string2);
    }
    
    return result;
  }
}
