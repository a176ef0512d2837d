/*
 * Load test that edits existing Jira issues. Each virtual user takes a random issue key from a CSV
 * file, derives its project key, then runs the view, edit-dialog, edit and issue-action requests
 * in order under one timing group. After five idle seconds, users arrive on a Heaviside ramp, and
 * the run fails if more than 5% of requests fail.
 */
package application.jira.issue

import scala.concurrent.duration.DurationInt

import application.jira.JIRA
import io.gatling.core.Predef.Simulation
import io.gatling.core.Predef.configuration
import io.gatling.core.Predef.csv
import io.gatling.core.Predef.exec
import io.gatling.core.Predef.global
import io.gatling.core.Predef.heavisideUsers
import io.gatling.core.Predef.nothingFor
import io.gatling.core.Predef.openInjectionProfileFactory
import io.gatling.core.Predef.scenario
import io.gatling.core.Predef.stringToExpression
import io.gatling.core.Predef.value2Success

 
class EditJiraIssue extends Simulation with JIRA{
  
  /**
   * With random, each user draws any record, so several users may edit the same issue at once.
   */
  val csvFeeder = csv("Jira_Issue_Ids_Keys.csv").random
 
  val editAJiraIssue =
    scenario("Editing the Summary, Description and other fields of an existing Issue.")
      .feed(csvFeeder)
      .exec { session =>
        val issueKey = session("issuekey").as[String]
        // The project key is the text before the first hyphen, so ABC-42 yields ABC; a key without
        // a hyphen is kept whole.
        session.set("projectKey", issueKey.split("-")(0))                  
      }  
      .group("Jira - Edit Issue"){
        // The four requests run in sequence and are timed together under the group name.
        exec(viewAJiraIssue)
        .exec(JIRA.postEditDialog)
        .exec(JIRA.postEdit)
        .exec(JIRA.postIssueAction)
      }
  
      
  var testName = "Edit a Jira Issue"
  
  /**
   * Load Simulation Tests
   */
  setUp(
    //Edit a Jira Issue
    editAJiraIssue.inject(nothingFor(5 seconds),
        heavisideUsers(numberOfUsers) during (durationInSeconds))
    ).protocols(httpProtocol)
    .assertions(
        global.failedRequests.percent.lte(5)
   )
}
