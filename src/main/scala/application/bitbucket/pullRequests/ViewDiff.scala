package application.bitbucket.pullRequests

import java.net.URLEncoder
import scala.concurrent.duration._
import application.bitbucket.Bitbucket
import io.gatling.core.Predef._
import io.gatling.http.Predef._

class ViewDiff extends Simulation with Bitbucket {
  
 /**
  * Each user draws a random row, so repos can repeat; the file needs a repoName column.
  */
 val csvFeeder = csv("Bitbucket_Projects.csv").random
  
  val viewDiff = scenario("View Diff")
  
  .feed(csvFeeder)
  .exec{session => 
    val repoName = session("repoName").as[String]
    // A space is written "%20" in a path, not "+".
    val encodedRepoName = URLEncoder.encode(repoName, "UTF-8").replace("+", "%20")
    // Sessions are immutable, so the updated session must be the block's result.
    session.set("encodedRepoName", encodedRepoName)} 
    
  // Queries and displays results for a Pull Request for a given repo
  .exec(Bitbucket
      .getPullRequest
      .silent)
      
  // Gets the contents for the diff of the Pull Request
  .exec(Bitbucket
      .getPullRequestDiff
      .silent)
  
  // Displays the overview page, changes and diff files of a Pull Request for a given repo
  .group("Bitbucket - View Diff") {
    exec(Bitbucket
      .getPullRequestOverview
        .resources(
          Bitbucket.getPullRequestMerge,
          Bitbucket.getSettingPullRequests,
		      Bitbucket.getAdminSettings,
		      Bitbucket.getPullRequestActivities,
		      Bitbucket.getPullRequestCount,
		      Bitbucket.getPullRequestIssues,
		      Bitbucket.getPullRequestRebase,
		      Bitbucket.getRecentRepos))
        .exec(Bitbucket
            .getPullRequestChanges)
        .exec (Bitbucket
            .getPullRequestDiffFiles
              .resources(
                Bitbucket.getSideBySideDiscovery))
  }
        
  var testName = "View Diff"
  
  // After a 5 second pause, users start on a Heaviside curve; more than 5% failed requests fails
  // the run.
  setUp(			
		viewDiff.inject(nothingFor(5 seconds),
		heavisideUsers(numberOfUsers) during (durationInSeconds)))
		.protocols(httpProtocol)
		.assertions(global.failedRequests.percent.lte(5))
}
