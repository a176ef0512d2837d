/*
 * Gatling load test in which each virtual user stores the issue type, takes a random project row
 * from the CSV, then opens the create dialog and posts a new issue. The create dialog is requested
 * before the issue is posted.
 */
package application.jira.issue

import application.jira.JIRA
import io.gatling.core.Predef._

import scala.concurrent.duration._

class CreateJiraIssue extends Simulation with JIRA {

  /**
   * Read from the jiraIssueType JVM property, defaulting to 10002; a non-numeric value throws when
   * the simulation is built.
   */
  val issueType = System.getProperty("jiraIssueType", "10002").toInt

  val csvFeeder = csv("Jira_Project_Ids.csv").random

  val createIssue =
    scenario("Create a Jira Issue")
      .exec(session => session.set("issueType", issueType))
      .group("Jira - Create Issue") {
        feed(csvFeeder)
          .exec(JIRA.postCreateDialog)
          .exec(JIRA.postIssue)
      }

  /**
   * Load Test Characteristics
   */
  var testName = "Create Jira Issue"

  setUp(
    createIssue.inject(
      nothingFor(5 seconds),
      heavisideUsers(numberOfUsers) during (durationInSeconds)
    )
  ).protocols(httpProtocol).assertions(
    global.failedRequests.percent.lte(5))
}
