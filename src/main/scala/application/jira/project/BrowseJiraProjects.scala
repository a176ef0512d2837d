/*
 * Runs the same view load test in condensed form: a random CSV issue, its project key taken before
 * the first dash, the shared view chain grouped as View Issue, five seconds of idle then S-curve
 * arrivals, and a 5% failed-request ceiling.
 */
package application.jira.project

import application.jira.JIRA
import io.gatling.core.Predef._
import io.gatling.core.structure.ScenarioBuilder
import io.gatling.http.Predef._

import scala.concurrent.duration.DurationInt

class BrowseJiraProjects extends Simulation with JIRA {

    val viewAJiraIssueWithTM4JTraceLinks: ScenarioBuilder = scenario("View a Jira issue")
        .feed(csv("Jira_Issue_Ids_Keys.csv").random)
        .exec(session => session.set("projectKey", session("issuekey").as[String].split("-")(0)))
        .group("View Issue") {
            exec(viewAJiraIssue)
        }

    var testName: String = "View Jira Issue With TM4J Trace links"

    setUp(viewAJiraIssueWithTM4JTraceLinks.inject(nothingFor(5.seconds),
        heavisideUsers(numberOfUsers) during (durationInSeconds)))
        .protocols(httpProtocol)
        .assertions(
            global.failedRequests.percent.lte(5))
}
