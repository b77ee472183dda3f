/*
 * Gathers news items from the comma-separated feed URLs in the "news.feeds" property and returns
 * them as one JSON array. Every request rereads the property, fetches each feed with ROME, keeps
 * at most 12 entries per feed and tags each entry with its feed's title. writeJsonRssResponse then
 * escapes the text fields and turns each publication date into an age such as "3 days ago". A feed
 * that fails to load is logged and skipped, and when no entries remain the output is
 * JsonView.generateEmptyJson().
 */
package esac.archive.nxsa.sl.web.servlet;

import com.sun.syndication.feed.synd.SyndContent;
import com.sun.syndication.feed.synd.SyndEntry;
import com.sun.syndication.feed.synd.SyndFeed;
import com.sun.syndication.io.SyndFeedInput;
import com.sun.syndication.io.XmlReader;

import esac.archive.nxsa.sl.web.util.ConfigProperties;
import esac.archive.nxsa.sl.web.view.metadata.impl.JsonView;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class RssHandler extends HttpServlet
{
  private static final long serialVersionUID = 6204124291433759128L;

  private static final Logger LOG = Logger.getLogger(RssHandler.class);
  /**
   * Replaced with a freshly parsed list on every request; being static, it is shared by all
   * instances and concurrent requests.
   */
  private static List<String> RSS_FEEDS_URL_LIST = new ArrayList<String>();

  private static final long MILLISECS_PER_MINUTE = 60 * 1000;
  private static final long MILLISECS_PER_HOUR = 60 * 60 * 1000;
  private static final long MILLISECS_PER_DAY = 24 * 60 * 60 * 1000;
  /**
   * The product is 604,800,000, which fits in an int, so the int multiplication does not overflow
   * before being widened to long.
   */
  private static final long MILLISECS_PER_WEEK = 7 * 24 * 60 * 60 * 1000;

  /**
   * The cap applies to each feed separately, before the entries are merged.
   */
  private static final int MAXIMUM_NUMBER_OF_FEEDS_PER_ARRAY = 12;

  public final void doGet(HttpServletRequest request,
      HttpServletResponse response) throws ServletException,
      IOException
  {
    processRequest(request, response);
  }

  public final void doPost(HttpServletRequest request,
      HttpServletResponse response) throws ServletException,
      IOException
  {

    LOG.debug("Into RssHandler.doPost()");

    doGet(request, response);
  }

  protected final void processRequest(HttpServletRequest request,
      HttpServletResponse response) throws IOException,
      ServletException
  {

    List<SyndEntry> rssFeeds = collectRssFeedsFromUrlList();
    writeJsonRssResponse(response, rssFeeds);

  }

  @SuppressWarnings("unchecked")
  private List<SyndEntry> retrieveFeedsFromRssUrl(String rssFeedUrl)
  {
    List<SyndEntry> returnList;
    try
    {

      URLConnection feedUrl = new URL(rssFeedUrl).openConnection();

      SyndFeedInput input = new SyndFeedInput();
      SyndFeed feed;
      try (XmlReader reader = new XmlReader(feedUrl))
      {
        feed = input.build(reader);
      }
      returnList = feed.getEntries();

      for (SyndEntry syndEntry : returnList)
      {
        // The entry's URI field is reused to carry the feed title, which writeJsonRssResponse
        // later reads back as "website".
        syndEntry.setUri(feed.getTitle());
      }

      if ((returnList == null)
          || (returnList.size() <= MAXIMUM_NUMBER_OF_FEEDS_PER_ARRAY))
      {
        return returnList;
      }
      else
      {
        // subList returns a view of the first 12 entries in the order the feed listed them.
        return returnList.subList(0, MAXIMUM_NUMBER_OF_FEEDS_PER_ARRAY);
      }

    }
    catch (Exception e)
    {
      LOG.error("Exception in RssHandler.retrieveFeedsFromRssUrl("
          + rssFeedUrl + ")", e);
    }
    // Any failure, whether a bad URL, a network error or a parse error, yields null, which
    // collectRssFeedsFromUrlList skips.
    return null;
  }

  private List<SyndEntry> collectRssFeedsFromUrlList()
  {
    List<SyndEntry> rssFeeds = new ArrayList<SyndEntry>();

    RSS_FEEDS_URL_LIST = readHttpFeedsUrlsFromConfigFile();

    // Feeds are fetched one after another, so the merged list keeps configuration order and,
    // within each feed, the feed's own order.
    for (String url : RSS_FEEDS_URL_LIST)
    {
      List<SyndEntry> list = retrieveFeedsFromRssUrl(url);
      if (list != null)
      {
        rssFeeds.addAll(list);
      }
    }

    return rssFeeds;
  }

  private List<String> readHttpFeedsUrlsFromConfigFile()
  {
    List<String> feedsUrlList = new ArrayList<String>();
    String feedsUrlProperty = ConfigProperties
        .getProperty("news.feeds");
    // For example, "a, b" splits into "a" and " b", which are trimmed to "a" and "b".
    String[] urlList = feedsUrlProperty.split(",");
    for (String url : urlList)
    {
      feedsUrlList.add(url.trim());
    }
    return feedsUrlList;
  }

  private void writeJsonRssResponse(HttpServletResponse response,
      List<SyndEntry> rssFeeds) throws IOException
  {

    response.setContentType("application/json");
    response.setCharacterEncoding("UTF-8");

    PrintWriter out = response.getWriter();

    if ((rssFeeds == null) || (rssFeeds.size() == 0))
    {
      out.print(JsonView.generateEmptyJson());
    }
    else
    {

      out.println("{\"data\":[");

      boolean firstRecord = true;
      for (SyndEntry syndEntry : rssFeeds)
      {

        String title = filterRssText(syndEntry.getTitle());

        String link = filterRssText(syndEntry.getLink());

        String publishedDate = getDateDifference(syndEntry
            .getPublishedDate());

        SyndContent descriptionContent = syndEntry
            .getDescription();

        String description = null;
        if (descriptionContent != null)
          description = filterRssDescription(descriptionContent
              .getValue());

        String website = filterRssText(syndEntry.getUri());

        // A comma precedes every record except the first, so the array never ends with a trailing
        // comma.
        if (!firstRecord)
        {
          out.print(",");
        }

        out.println("{");
        out.println("\"title\":\""
            + title + "\"" + ",");
        out.println("\"link\":\""
            + link + "\"" + ",");
        out.println("\"published\":\""
            + publishedDate + "\"" + ",");
        // A null field is concatenated as the text null inside the quotes.
        out.println("\"description\":\""
            + description + "\"" + ",");
        out.println("\"website\":\"" + website
            + "\"");
        out.print("}");

        firstRecord = false;
      }
      out.println("]}");
    }
    out.flush();
  }

  private String filterRssDescription(String inputDescription)
  {
    String outputDescription = filterRssText(inputDescription);
    // Paragraph tags are removed after escaping; any other HTML is left in place.
    outputDescription = outputDescription.replace("<p>", "");
    outputDescription = outputDescription.replace("</p>", "");
    return outputDescription.trim();
  }

  private String filterRssText(String inputText)
  {
    if (inputText == null)
    {
      return null;
    }
    // Backslashes are escaped, and control characters (newlines, tabs...) and double quotes are
    // replaced, so the value cannot break the surrounding JSON string literal.
    return inputText.replace("\\", "\\\\").replaceAll("[\\x00-\\x1F]", " ").replace("\"", "'")
        .replace("<br />", "");
  }

  /**
   * Reports the age of inputDate in the largest whole unit among weeks, days and hours, truncating
   * the rest. For example, 10 days gives "1 weeks ago", 30 hours gives "1 days ago" and 59 minutes
   * gives "0 hours ago". A null date returns null.
   */
  private String getDateDifference(Date inputDate)
  {
    if (inputDate == null)
    {
      return null;
    }

    long diffMillis = getDateMillisDifference(inputDate);

    long weekDiff = diffMillis / MILLISECS_PER_WEEK;

    if (weekDiff < 1)
    {
      long dayDiff = diffMillis / MILLISECS_PER_DAY;
      if (dayDiff < 1)
      {
        long hoursDiff = diffMillis / MILLISECS_PER_HOUR;

        return (int) hoursDiff + " hours ago";
      }
      else
      {
        return (int) dayDiff + " days ago";
      }
    }
    else
    {
      return (int) weekDiff + " weeks ago";
    }
  }

  /**
   * Returns now minus inputDate in milliseconds, which is positive for past dates;
   * Calendar.getTimeInMillis gives the same epoch value as the Date.
   */
  private long getDateMillisDifference(Date inputDate)
  {
    Calendar today = Calendar.getInstance();
    long todayMillis = today.getTimeInMillis();

    Calendar oldDate = Calendar.getInstance();
    oldDate.setTime(inputDate);
    long oldDateMillis = oldDate.getTimeInMillis();

    return todayMillis - oldDateMillis;
  }

}
