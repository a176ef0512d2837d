/*
 * Gatling load simulation where each virtual user picks a random issue row from the CSV, derives
 * its project key, then runs the shared issue-view chain inside one reporting group. The whole run
 * fails if more than 5% of requests fail.
 */
package application.jira.issue

import application.jira.JIRA
import io.gatling.core.Predef._
import io.gatling.core.feeder.BatchableFeederBuilder
import io.gatling.core.structure.ScenarioBuilder
import io.gatling.http.Predef._

import scala.concurrent.duration.DurationInt

class ViewJiraIssue extends Simulation with JIRA {

        /**
         * Random picks rows with replacement, so the feeder never runs dry; each row needs an
         * issuekey column.
         */
        val csvFeeder: BatchableFeederBuilder[String] = csv("Jira_Issue_Ids_Keys.csv").random

        val viewAIssue: ScenarioBuilder = scenario("View a Jira issue")
        .feed(csvFeeder)
        .exec {
          session =>
            // the project key is the part of the issue key before the first "-"
            val issueKey = session("issuekey").as[String]
            // For PROJ-42 this stores PROJ; a key without a dash is stored whole.
            session
              .set("projectKey", issueKey.split("-")(0))
        }
          .group("Jira - View Issue") {
            exec(viewAJiraIssue)
          }

      var testName: String = "View Jira Issue With TM4J Trace links"

  // After a five second pause, users arrive along a smooth S-curve spread over durationInSeconds.
  setUp(viewAIssue.inject(nothingFor(5.seconds),
   heavisideUsers(numberOfUsers) during (durationInSeconds)))
        .protocols(httpProtocol)
        .assertions(
    global.failedRequests.percent.lte(5))
}
