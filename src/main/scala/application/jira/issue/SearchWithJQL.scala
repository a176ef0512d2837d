/*
 * Load test that runs two fixed JQL searches as separate scenarios: one filters by reporter and
 * status, the other by comment text ordered by assignee. Both wait five seconds, then ramp
 * numberOfUsers each over durationInSeconds in parallel. The total user count is therefore twice
 * numberOfUsers, and the run fails if more than 5% of all requests fail.
 */
package application.jira.issue

import scala.concurrent.duration.DurationInt

import application.jira.JIRA
import io.gatling.core.Predef.Simulation
import io.gatling.core.Predef.configuration
import io.gatling.core.Predef.exec
import io.gatling.core.Predef.global
import io.gatling.core.Predef.heavisideUsers
import io.gatling.core.Predef.nothingFor
import io.gatling.core.Predef.openInjectionProfileFactory
import io.gatling.core.Predef.scenario
import io.gatling.core.Predef.stringToExpression

 
class SearchWithJQL extends Simulation with JIRA{
    
  val searchWithJQLStatus = scenario("Search Issues with JQL reported by Admin and status is To Do")
    .group("Jira - Search With JQL by Status"){
      // The status value is wrapped in escaped double quotes because To Do contains a space.
      exec(JIRA.postJQLQuery("reporter = Admin and status = \"To Do\""))
  }

  val searchWithJQLComments = scenario("Search Issues with JQL with comment ~ 'comment' and reporter was admin order by assignee desc")
    .group("Jira - Search With JQL by Comments"){
      // Here ~ is JQL's text-contains match, and was matches issues whose reporter was admin at
      // any time.
      exec(JIRA.postJQLQuery("comment ~ 'comment' and reporter was admin order by assignee desc"))
  }
  
  var testName = "Search Issues with JQL"
  
  /**
   * Load Simulation Tests
   */
  setUp(
    //Search Issues with JQL & Status
    searchWithJQLStatus.inject(nothingFor(5 seconds),
        heavisideUsers(numberOfUsers) during (durationInSeconds)),
    //Search Issues with JQL & Comments
    searchWithJQLComments.inject(nothingFor(5 seconds),
        heavisideUsers(numberOfUsers) during (durationInSeconds))
    ).protocols(httpProtocol)
   .assertions(
        global.failedRequests.percent.lte(5)
    )
}
