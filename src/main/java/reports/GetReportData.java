/*
 * Scans a folder of simulation reports for stats.json, assertions.json and index.html files,
 * groups one metric per scenario by the run description found in each assertions file, and writes
 * the results as JavaScript variable declarations into four .js files for charts. main drives the
 * flow: findFiles fills the static path arrays, generateDataSet and generateVarianceDataSet read
 * every stats file through getJsonData, and getJsonData also records each scenario name in the
 * shared operationNames set. The chart builders then use that set to fix the order of rows and
 * columns. Read and parse errors are printed, and the value concerned is left out or empty.
 */
package reports;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class GetReportData {


    /**
     * Sorted path arrays filled by main. generateDataSet pairs statsFiles[i] with
     * assertionsFiles[i], so the same index must point into the same report folder; this holds
     * when every folder has both files.
     */
    static Object[] statsFiles;
    static Object[] assertionsFiles;
    static Object[] htmlFiles;
    static boolean varianceReport = false;
    /**
     * Filled only by getJsonData. As a TreeSet it removes duplicate scenario names and keeps them
     * in alphabetical order, and that order is used for every chart row and column.
     */
    Set<String> operationNames = new TreeSet<>();

    public static void main(String[] args) throws IOException {

        // Each setting comes from a -D system property and falls back to the default shown.
        String reportFolder = System.getProperty("rp", "reports/SimulationReports");
        String reportDestination = System.getProperty("reportDestination", "reports/SimulationReports");
        String applicationType = System.getProperty("app", "jira");
        String userCount = System.getProperty("userCount", "2000");
        String timeInSeconds = System.getProperty("timeInSeconds", "600");

        String issueCount = "";
        String projectsCount = "";
        String baseUrl = "";
        String version = "";
        String meanRPSBarChartArray;
        String meanRPSLineChartArray;
        String percentile95BarChartArray;
        String percentile95LineChartArray;
        String varianceRPSBarChartArray;
        String varianceRPSLineChartArray;

        // Turns the raw values into JavaScript declarations, with each value placed inside single
        // quotes as a string.
        userCount = "var userLoad = '" + userCount + "';";
        timeInSeconds = "var durationInSecond = '" + timeInSeconds + "';";

        GetReportData getReportData = new GetReportData();

        // Matches on the end of each path, so every report subfolder that holds these files
        // contributes one entry.
        statsFiles = getReportData.findFiles(reportFolder, "/js/stats.json");
        assertionsFiles = getReportData.findFiles(reportFolder, "/js/assertions.json");
        htmlFiles = getReportData.findFiles(reportFolder, "/index.html");

        // Each call adds scenario names to operationNames. All three data sets must be built before
        // any chart array, so that every row lists the same full set of operations.
        Map<String, Map<String, String>> meanRPSRuns = getReportData.generateDataSet("meanResponseTime");
        Map<String, Map<String, String>> percentile95Runs = getReportData.generateDataSet("percentiles3");
        //Variance data
        varianceReport = true;
        // Runs whose description contains "-Run-" go only into this variance set, and the two sets
        // above exclude them.
        Map<String, Map<String, String>> varianceRPSRuns = getReportData.generateVarianceDataSet("meanResponseTime");

        meanRPSBarChartArray = getReportData.buildChartArray(meanRPSRuns);
        meanRPSLineChartArray = getReportData.buildLineChartArray(meanRPSRuns);

        percentile95BarChartArray = getReportData.buildChartArray(percentile95Runs);
        percentile95LineChartArray = getReportData.buildLineChartArray(percentile95Runs);

        String[] htmlReportPaths = Arrays.stream(htmlFiles).map(Object::toString).toArray(String[]::new);

        varianceRPSBarChartArray = getReportData.buildChartArray(varianceRPSRuns);
        varianceRPSLineChartArray = getReportData.buildLineChartArray(varianceRPSRuns);

        // Only jira fills issueCount and projectsCount. For other application types these stay "",
        // and for an unrecognised type baseUrl and version stay "" as well, so misc-data.js simply
        // gets empty fragments.
        if (applicationType.equalsIgnoreCase("jira")){
            issueCount = "var issueCount = '" + getReportData.getValueFromJson("src/test/resources/issues_count.json", "total") + "';";
            projectsCount = "var projectsCount = '" + getReportData.getValueFromJson("src/test/resources/project_count.json", "total") + "';";
            baseUrl = "var baseUrl = '" + getReportData.getValueFromJson("src/test/resources/Server_info.json", "baseUrl") + "';";
            version = "var appVersion = '" + getReportData.getValueFromJson("src/test/resources/Server_info.json", "version") + "';";
        }
        else if (applicationType.equalsIgnoreCase("confluence")){
            baseUrl = "var baseUrl = '" + getReportData.getValueFromJson("src/test/resources/Server_info.json", "url") + "';";
            version = "var appVersion = '" + getReportData.getValueFromJson("src/test/resources/Server_info.json", "version") + "';";
        }
        else if (applicationType.equalsIgnoreCase("bitbucket")){
            baseUrl = "var baseUrl = '" + getReportData.getValueFromJson("src/test/resources/Server_info.json", "url") + "';";
            version = "var appVersion = '" + getReportData.getValueFromJson("src/test/resources/Server_info.json", "version") + "';";
        }

        String htmlReportLocations = "var htmlReportLocations = ['" + String.join("','", htmlReportPaths) + "'];";

        String operationNames = getReportData.getOperationNames();

        // Each output file is created or overwritten. The reportDestination folder must already
        // exist, because Files.write does not create parent directories.
        getReportData.writeToFile(reportDestination + "/mean-data.js",
                (meanRPSBarChartArray + "    " + meanRPSLineChartArray));
        getReportData.writeToFile(reportDestination + "/percentile-data.js",
                percentile95BarChartArray + "    " + percentile95LineChartArray);
        getReportData.writeToFile(reportDestination + "/variance-data.js",
                varianceRPSBarChartArray + "    " + varianceRPSLineChartArray);
        getReportData.writeToFile(reportDestination + "/misc-data.js",
                (baseUrl + "           " + version + "           " + projectsCount + "           " + issueCount + "           "+ userCount + "        " +
                timeInSeconds + "        " + operationNames + "        " + htmlReportLocations));
    }

    /**
     * Builds a table with a header row of run names and one row per operation. For runs
     * A={x:1,y:2} and B={x:3} it returns var array =
     * [['Operations','A','B'],['x',1,3],['y',2,null]]; a run that lacks an operation adds the text
     * null, because a null String is concatenated.
     */
    public String buildChartArray(Map<String, Map<String, String>> data){
        String header = "['Operations',";

        Map<String, String> dataset = new TreeMap<>();

        for (Map.Entry<String, Map<String, String>> entry : data.entrySet()){
            header = header + "'" + entry.getKey() + "'" + ",";

            // Every run adds one value to every operation row, so the rows stay aligned with the
            // header columns.
            for (String operation : operationNames){
                if (dataset.containsKey(operation)){
                    String value = dataset.get(operation);
                    dataset.put(operation, value + "," + entry.getValue().get(operation));
                }
                else {
                    dataset.put(operation, entry.getValue().get(operation));
                }
            }
        }

        String rows = "";

        for (Map.Entry<String, String> entry : dataset.entrySet()){
            String row = "[" + "'" + entry.getKey() + "'," + entry.getValue() + "],";
            rows = rows + row;
        }

        // The "$" anchor makes the pattern remove only the last trailing comma, which leaves the
        // separators inside the rows intact.
        rows = rows.replaceAll(",$", "");
        header = header.replaceAll(",$", "") + "],";

        String finalString = header + rows;
        finalString = "var array = [" + finalString + "];";

        return finalString;
    }

    /**
     * Transposes the table so there is one row per run, with values in operationNames order. For
     * the example above it returns var lineChartArray = [['A',1,2],['B',3,null]].
     */
    public String buildLineChartArray(Map<String, Map<String, String>> data){

        String rows = "";

        for (Map.Entry<String, Map<String, String>> entry : data.entrySet()){
            String row = "[";

            row = row + "'" + entry.getKey() + "',";

            for (String operation : operationNames){
                row = row + entry.getValue().get(operation) + ",";
            }
            row = row.replaceAll(",$", "") + "],";
            rows = rows + row;
        }

        String finalString = rows.replaceAll(",$", "");
        finalString = "var lineChartArray = [" + finalString + "];";
        return finalString;
    }

    /**
     * Keys are run descriptions and values map scenario name to metric. The TreeMap keeps runs in
     * alphabetical order by description.
     */
    public Map<String, Map<String, String>> generateDataSet(String parameter){

        String runDesc = "";

        Map<String, Map<String, String>> runs = new TreeMap<>();

        for (int i=0; i< assertionsFiles.length; i++){

            runDesc = getRunDesc(assertionsFiles[i].toString());

            if (!runDesc.contains("-Run-")) {

                // Several stats files with the same description merge into one inner map.
                // getJsonData changes the map it is given, so a later file overwrites an earlier
                // value for the same scenario.
                if (!runs.containsKey(runDesc)) {
                    runs.put(runDesc, getJsonData(new TreeMap<>(), statsFiles[i].toString(), parameter));
                } else {
                    runs.put(runDesc, getJsonData(runs.get(runDesc), statsFiles[i].toString(), parameter));
                }
            }
        }
        return runs;
    }

    /**
     * Same as generateDataSet, except that it keeps only descriptions containing "-Run-".
     */
    public Map<String, Map<String, String>> generateVarianceDataSet(String parameter){

        String runDesc = "";

        Map<String, Map<String, String>> runs = new TreeMap<>();

        for (int i=0; i< assertionsFiles.length; i++){

            runDesc = getRunDesc(assertionsFiles[i].toString());

            if (runDesc.contains("-Run-")) {

                if (!runs.containsKey(runDesc)) {
                    runs.put(runDesc, getJsonData(new TreeMap<>(), statsFiles[i].toString(), parameter));
                } else {
                    runs.put(runDesc, getJsonData(runs.get(runDesc), statsFiles[i].toString(), parameter));
                }
            }
        }
        return runs;
    }

    /**
     * Walks the whole tree with no depth limit and keeps regular files only. Arrays.sort orders
     * the Path objects by their natural, lexicographic order, which keeps the arrays of the
     * different file kinds in the same folder order.
     */
    public Object[] findFiles(String directory, String filename) throws IOException {

        Object[] filesList;
        final Path dir = Paths.get (directory);

        try (Stream<Path> paths = Files.find(dir, Integer.MAX_VALUE,
                (path, attrs) -> attrs.isRegularFile() && path.toString().endsWith(filename))){
             filesList = paths.collect(Collectors.toList()).toArray();
             Arrays.sort(filesList);
        }
        return filesList;
    }

    /**
     * Returns the top-level "description" string, or null when the file cannot be read or parsed.
     */
    public String getRunDesc (String fileLocation){
        JSONParser parser = new JSONParser();
        String runDesc = null;
        try (FileReader reader = new FileReader(fileLocation)) {
            Object obj = parser.parse(reader);
            JSONObject jsonObject = (JSONObject) obj;
            runDesc = (String) jsonObject.get("description");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return runDesc;
    }

    /**
     * Returns the toString form of the named top-level field, or "" when reading or parsing fails.
     */
    public String getValueFromJson (String fileLocation, String parameter){
        JSONParser parser = new JSONParser();
        Object obj = null;
        String contents = "";
        try (FileReader reader = new FileReader(fileLocation)) {
            obj = parser.parse(reader);
            JSONObject jsonObject = (JSONObject) obj;
            contents = jsonObject.get(parameter).toString();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return contents;
    }

    /**
     * Adds one entry, scenario name to the "total" of the chosen metric, to values and returns the
     * same map. On failure the map is returned unchanged.
     */
    public Map<String, String> getJsonData(Map<String, String> values, String fileLocation, String parameter){
        JSONParser parser = new JSONParser();

        try (FileReader reader = new FileReader(fileLocation)) {
            Object obj = parser.parse(reader);
            Object statsObj = null;

            JSONObject jsonObject = (JSONObject) obj;

            Map contents = (Map)jsonObject.get("contents");

            // the stats of the last entry under "contents" are used
            Iterator itr1 = contents.entrySet().iterator();
            while(itr1.hasNext()) {
                Map.Entry pair = (Map.Entry)itr1.next();
                statsObj = ((JSONObject) pair.getValue()).get("stats");
            }
            // parameter selects an object such as meanResponseTime or percentiles3, and its
            // "total" is kept as text so it can be placed straight into the JavaScript arrays.
            Object metric = ((JSONObject) statsObj).get(parameter);
            String scenarioName = ((JSONObject) statsObj).get("name").toString();
            String totalTime = ((JSONObject) metric).get("total").toString();

            values.put(scenarioName, totalTime);
            // Adding the name here is what makes the scenario appear in every chart, even for runs
            // that lack it.
            operationNames.add(scenarioName);

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return values;
    }

    /**
     * getBytes uses the platform default charset.
     */
    public void writeToFile(String fileName, String data) throws IOException {
        Path path = Paths.get(fileName);
        byte[] strToBytes = data.getBytes();
        Files.write(path, strToBytes);
    }

    /**
     * Produces a single declaration, for example var operationsArray = ['a','b']; an empty set
     * gives [].
     */
    private String getOperationNames() {
        Object[] operations = operationNames.toArray();
        String rows = "[";
        for (int i = 0; i < operations.length; i++) {
            rows = rows + "'" + operations[i] + "',";
        }
        rows = rows.replaceAll(",$", "") + "]";
        rows = "var operationsArray = " + rows + ";";
        return rows;
    }
}
