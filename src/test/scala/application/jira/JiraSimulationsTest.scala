package application.jira

import application.SimulationRun.passes
import application.jira.board.NavigateToJiraDashboard
import application.jira.issue._
import application.jira.project.BrowseJiraProjects
import org.junit.Assert.{assertEquals, assertTrue}
import org.junit.Test
import stubs.StandInJira.{issues, projects}

class JiraSimulationsTest {

  @Test def navigateToJiraDashboard(): Unit = assertTrue(passes(classOf[NavigateToJiraDashboard]))
  @Test def viewJiraIssue(): Unit = assertTrue(passes(classOf[ViewJiraIssue]))
  @Test def searchWithJQL(): Unit = assertTrue(passes(classOf[SearchWithJQL]))
  @Test def browseJiraProjects(): Unit = assertTrue(passes(classOf[BrowseJiraProjects]))

  @Test def createJiraIssue(): Unit = {
    val before = issues.size
    assertTrue(passes(classOf[CreateJiraIssue]))
    val created = issues.values.drop(before).toList
    assertEquals(3, created.size)
    assertTrue(created.forall(i => projects.contains(i.projectId) && i.key.startsWith(projects(i.projectId).key + "-")))
    assertTrue(created.forall(i => i.summary == "Data Centre issue" && i.issueType == "10002"))
  }

  @Test def editJiraIssue(): Unit = {
    assertTrue(passes(classOf[EditJiraIssue]))
    assertTrue(issues.values.exists(i => i.summary == "Data Centre issue edited" && i.description == "Edited by the performance test"))
  }

  @Test def commentOnJiraIssue(): Unit = {
    val before = issues.values.map(_.comments.size).sum
    assertTrue(passes(classOf[CommentOnJiraIssue]))
    assertEquals(before + 3, issues.values.flatMap(_.comments).count(_ == "New comment"))
  }
}
