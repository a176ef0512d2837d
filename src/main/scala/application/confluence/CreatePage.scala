/*
 * Gatling load test in which each virtual user makes up a new page title, opens the create-page
 * dialog, posts the content and then displays the page, all timed as one group under a delayed
 * Heaviside ramp of users.
 */
package application.confluence

import java.net.URLEncoder

import io.gatling.core.Predef._
import io.gatling.http.Predef._

import scala.concurrent.duration._

class CreatePage extends Simulation with Confluence {
  val csvFeeder = csv("Confluence_Pages.csv").random

  /**
   * Returns 0 up to Int.MaxValue - 1, used only to make page titles differ between users.
   */
  def randomID(): Int = {
    util.Random.nextInt( Int.MaxValue )
  }

  val  createAPage = scenario("Create a confluence page")
    .feed(csvFeeder)
    .exec((session:Session) => {
      val rID=randomID()
      // For rID 42 this gives "Data Centre 42", which URLEncoder turns into "Data+Centre+42"; both
      // forms go into the session for later requests.
      val pageName = "Data Centre " + rID
      val enPageName: String = URLEncoder.encode(pageName, "UTF-8")
      session.set("pageName", pageName).set("encodedPageName", enPageName)
    }
    )
    .group("Confluence - Create Page") {
      // Each request's resources are fetched concurrently after it completes, so the three steps
      // stay in order while their side calls overlap.
      exec(
        Confluence.getCreatePageDialog.resources(
          Confluence.getMacroBrowser,
          Confluence.getJiraAnywhereServers,
          Confluence.postStartHeartBeatActivity,
          Confluence.getShortcutLinkConfig)
      )
        .exec(
          Confluence.postContent.resources(Confluence.postStopHeartBeatActivity)
        )
        .exec(
          Confluence.getDisplayPage.resources(
            Confluence.getNotificationCount,
            Confluence.getEditorLoader,
            Confluence.getHighlightingPanelItems,
            Confluence.getContentLikes,
            Confluence.getWatchState,
            Confluence.getInlineComments
          )
        )
    }

  var testName = "Create a confluence page"

  // The run fails if more than 5 percent of all requests fail.
  setUp(createAPage.inject(nothingFor(5 seconds),
    heavisideUsers(numberOfUsers) during (durationInSeconds))
  ).protocols(httpProtocol)
    .assertions(
      global.failedRequests.percent.lte(5)
    )
}
