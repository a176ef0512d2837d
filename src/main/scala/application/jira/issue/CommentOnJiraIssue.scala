/*
 * Gatling load test in which each virtual user takes a random issue row from the CSV, derives its
 * project key, views the issue and posts a comment under one request group. Users start after five
 * seconds, and the run fails if more than 5% of requests fail.
 */
package application.jira.issue

import application.jira.JIRA
import io.gatling.core.Predef._

import scala.concurrent.duration._

class CommentOnJiraIssue extends Simulation with JIRA {
  val csvFeeder = csv("Jira_Issue_Ids_Keys.csv").random

  val commentOnIssue = scenario("Comment on a Jira Issue")
    .feed(csvFeeder)
    .exec { session =>
      // the project key is the part of the issue key before the dash
      val issueKey = session("issuekey").as[String]
      // Only the text before the first dash is kept, so "ABC-123" gives "ABC".
      session.set("projectKey", issueKey.split("-")(0))
    }
    .group("Jira - Add Comment") {
      exec(viewAJiraIssue)
        .exec(JIRA.postComments)
    }

  /**
   * Load Test Characteristics
   */
  var testName = "Comment on a Jira Issue"

  setUp(
    commentOnIssue.inject(
      nothingFor(5 seconds),
      heavisideUsers(numberOfUsers) during (durationInSeconds)
    )
  ).protocols(httpProtocol).assertions(
    global.failedRequests.percent.lte(5))
}
