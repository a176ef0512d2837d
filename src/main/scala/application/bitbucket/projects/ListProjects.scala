/*
 * Load test in which each virtual user opens the project list, fetching pull-request counts, admin
 * settings and recent repositories alongside it, all timed under one group.
 */
package application.bitbucket.projects

import io.gatling.core.Predef._
import io.gatling.http.Predef._
import scala.concurrent.duration._
import application.bitbucket.Bitbucket

class ListProjects extends Simulation with Bitbucket {

	val listProjects = scenario("List Bitbucket Projects")
		.group("Bitbucket - List Projects"){
			exec(Bitbucket.getProjects.resources(
					Bitbucket.getPullRequestCount,
					Bitbucket.getAdminSettings,
					Bitbucket.getRecentRepos
				)
			)
		}

	var testName = "List Bitbucket Projects"
	
	// Waits 5 seconds, then starts numberOfUsers users along an S-shaped ramp over
	// durationInSeconds; the run fails if over 5% of requests fail.
	setUp(listProjects.inject(nothingFor(5 seconds), heavisideUsers(numberOfUsers) during (durationInSeconds)))
		.protocols(httpProtocol)
		.assertions(global.failedRequests.percent.lte(5))
}
