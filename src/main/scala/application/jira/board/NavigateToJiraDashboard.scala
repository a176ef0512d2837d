/*
 * Gatling load test in which each virtual user opens the login page, then posts credentials and
 * fetches the dashboard and gadget resources in parallel, all timed under one report group.
 */
package application.jira.board

import scala.concurrent.duration._

import io.gatling.core.Predef._
import io.gatling.http.Predef._

import application.jira.JIRA

class NavigateToJiraDashboard extends Simulation with JIRA {
  val navigateToJira = scenario("Navigate to JIRA Dashboard")
    .group("Jira - View Dashboard") {
      exec(JIRA.getJIRALoginPage)
      .exec(JIRA.postUserIDPwd
          .resources(JIRA.getJIRADashboard,JIRA.getGadgetIssueTable,
              JIRA.getTroubleShooting,JIRA.getActivityStream,JIRA.getPluginStream))
    }
  var testName = "Navigate To Jira Dashboard"
  // After five idle seconds, users arrive along a smoothed step curve over the duration, and the
  // run fails if more than 5% of all requests fail.
  setUp(navigateToJira.inject(nothingFor(5 seconds), heavisideUsers(numberOfUsers) during (durationInSeconds))).protocols(httpProtocol)
  .assertions(global.failedRequests.percent.lte(5))
}
