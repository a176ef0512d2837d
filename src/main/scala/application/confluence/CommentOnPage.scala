/*
 * Load test where each virtual user takes a random page title from a CSV, opens that Confluence
 * page with its content fetched concurrently, then posts a comment, all timed under one group.
 */
package application.confluence

import java.net.URLEncoder

import io.gatling.core.Predef._

import scala.concurrent.duration._

class CommentOnPage extends Simulation with Confluence {

  /**
   * Rows are drawn at random, so several users may hit the same page.
   */
  val csvFeeder = csv("Confluence_Pages.csv").random

  val commentOnAPage = scenario("Comment on a confluence page")
    .feed(csvFeeder)
    .exec {
      session =>
        val pageTitle   = session("page-title").as[String]
        // URL-encodes the title as UTF-8, so "My Page" becomes "My+Page"; this step runs before
        // the group so its requests can read both session keys.
        val enPageName  = URLEncoder.encode(pageTitle, "UTF-8")
        session.set("encodedPageName", enPageName).set("pageName", pageTitle)
    }
    .group("Confluence - Comment on a Page") {
      exec(viewAConfluencePage)
      .exec(
        Confluence.getPageContent.resources(
          Confluence.getJiraAnywhereServers,
          Confluence.postStartHeartBeatActivityWithID,
          Confluence.getContent,
          Confluence.getShortcutLinkConfig,
          Confluence.getContentLabels
        )
      )
      .exec(
        Confluence.postComment
      )
    }

  var testName  = "Comment on a confluence page"

  setUp(commentOnAPage.inject(nothingFor(5 seconds), heavisideUsers(numberOfUsers) during durationInSeconds)).protocols(httpProtocol)
    .assertions(
      global.failedRequests.percent.lte(5)
    )
}
