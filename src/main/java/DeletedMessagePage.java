/*
 * Writes, in slices, one HTML page that shows recovered messages and message fragments in two
 * DataTables tables with CSV export. Calls must go in this order on the same writer:
 * writePageStart, writeMessageEntry for each message, writeAfterMessages, writeFragment for each
 * fragment, then writeAfterFragments. Every call before the last leaves a JavaScript array or
 * function open, so the page is complete only after writeAfterFragments. Rows go straight into the
 * aaData arrays of the two table setup functions, and those functions fill the empty tables in the
 * body when the page loads. The methods are static and keep no state; the caller owns the writer.
 */
import java.io.BufferedWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;
import java.util.ResourceBundle;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Holds only static helpers; the page text lives in string literals, and each method writes one
 * contiguous slice of it.
 */
public class DeletedMessagePage {

    /**
     * Writes the head of the page up to and including the opening of the message table's aaData
     * array, so the next write must be a row or writeAfterMessages. isTrial and activated only
     * choose which of the upgrade and activate links the CSS hides.
     */
    public static void writePageStart(BufferedWriter _htmlWriter, boolean isTrial, boolean activated) throws IOException {

        // Writes the doctype, the DataTables and Bootstrap stylesheets, row colors by odd/even row
        // and sort column, and the rules that hide both tables until their data is set up. The
        // style block is left open so the rules below join it.
        _htmlWriter.write(
                "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01//EN\" \"http://www.w3.org/TR/html4/strict.dtd\">\n" +
                        "<html>\n" +
                        "    <head>\n" +
                        "        <meta http-equiv=\"content-type\" content=\"text/html; charset=UTF-16\" />\n" +
                        "        \n" +
                        "        <title>Decipher TextMessage Recovery</title>       \n" +
                        "        <style>.dateSec { color:white; }\n" +
                        "            \n" +
                        "            </style>\n" +
                        "        \n" +
                        "        <link rel=\"stylesheet\" type=\"text/css\" charset=\"UTF-8\" href=\"http://ajax.aspnetcdn.com/ajax/jquery.dataTables/1.9.1/css/jquery.dataTables.css\" />\n" +
                        "        \n" +
                        "        <link href=\"http://netdna.bootstrapcdn.com/twitter-bootstrap/2.3.2/css/bootstrap-combined.min.css\" rel=\"stylesheet\" charset=\"utf8\" />\n" +
                        "        \n" +
                        "        <style>\n" +
                        "            table.dataTable tr.odd { background-color: #e2f2ff; }\n" +
                        "            table.dataTable tr.even { background-color: white; }\n" +
                        "            \n" +
                        "            table.dataTable tr.odd td.sorting_1 { background-color: #d3f0ff; }\n" +
                        "            table.dataTable tr.odd td.sorting_2 { background-color: #DADCFF; }\n" +
                        "            table.dataTable tr.odd td.sorting_3 { background-color: #E0E2FF; }\n" +
                        "            table.dataTable tr.even td.sorting_1 { background-color: #e2f2ff; }\n" +
                        "            table.dataTable tr.even td.sorting_2 { background-color: #F2F3FF; }\n" +
                        "            table.dataTable tr.even td.sorting_3 { background-color: #F9F9FF; }\n" +
                        "            \n" +
                        "            .dataTables_info { font-size:140%; }\n" +
                        "            \n" +
                        "            li { line-height: 28px; }\n" +
                        "            \n" +
                        "            .start-hidden-messages { display: none;}\n" +
                        "            \n" +
                        "            .start-hidden-fragments { display: none;}\n");
        // Outcomes: a full, activated copy hides both links; a full copy that is not activated
        // hides only the upgrade link; trial hides only the activate link, whatever activated is.
        if (!isTrial) {
            // A full version never shows the upgrade link.
            _htmlWriter.write(".upgrade {display: none;}\n");
            if (activated) {
                _htmlWriter.write(".activate {display: none;}\n");
            }
        } else {
            // Trial pages never show the activate link, even on an activated device.
            _htmlWriter.write(".activate {display: none;}\n");
        }
        // Closes the style block, loads jQuery and DataTables, and defines the page script.
        // table2csv quotes each non-empty header. It takes every record by index in "full" mode,
        // or else only the visible body rows. It HTML-escapes the CSV with a jQuery text-to-html
        // round trip and shows it in a textarea, after removing any earlier CSV alert. csv_row
        // strips markup from each cell and doubles its quotes, so say "hi" becomes "say ""hi""".
        // On document ready the browser warning is hidden and parse_stuff runs after 3 ms. The
        // text ends inside the message table's aaData array.
        _htmlWriter.write(
                "</style>\n" +
                        "        \n" +
                        "        <script type=\"text/javascript\" charset=\"utf8\" src=\"http://ajax.aspnetcdn.com/ajax/jQuery/jquery-1.7.1.min.js\" charset=\"utf8\"></script>\n" +
                        "        <script type=\"text/javascript\" charset=\"utf8\" src=\"http://ajax.aspnetcdn.com/ajax/jquery.dataTables/1.9.1/jquery.dataTables.min.js\"></script>\n" +
                        "        \n" +
                        "        <!-- be sure to include jquery before bootstrap -->\n" +
                        "        \n" +
                        "        \n" +
                        "        \n" +
                        "        <script type=\"text/javascript\" charset=\"utf-8\">\n" +
                        "            \n" +
                        "            function table2csv(oTable, exportmode, tableElm) {\n" +
                        "                var csv = '';\n" +
                        "                var headers = [];\n" +
                        "                var rows = [];\n" +
                        "                \n" +
                        "                // Get header names\n" +
                        "                $(tableElm+' thead').find('th').each(function() {\n" +
                        "                                                     var $th = $(this);\n" +
                        "                                                     var text = $th.text();\n" +
                        "                                                     var header = '\"' + text + '\"';\n" +
                        "                                                     // headers.push(header); // original code\n" +
                        "                                                     if(text != \"\") headers.push(header); // actually datatables seems to copy my original headers so there ist an amount of TH cells which are empty\n" +
                        "                                                     });\n" +
                        "                csv += headers.join(',') + \"\\n\";\n" +
                        "                \n" +
                        "                // get table data\n" +
                        "                if (exportmode == \"full\") { // total data\n" +
                        "                    var total = oTable.fnSettings().fnRecordsTotal()\n" +
                        "                    for(i = 0; i < total; i++) {\n" +
                        "                        var row = oTable.fnGetData(i);\n" +
                        "                        row = csv_row(row);\n" +
                        "\n" +
                        "                        rows.push(row);\n" +
                        "                    }\n" +
                        "                } else { // visible rows only\n" +
                        "                    $(tableElm+' tbody tr:visible').each(function(index) {\n" +
                        "                                                         var row = oTable.fnGetData(this);\n" +
                        "                                                         row = csv_row(row);\n" +
                        "                                                         rows.push(row);\n" +
                        "                                                         })\n" +
                        "                }\n" +
                        "                csv += rows.join(\"\\n\");\n" +
                        "                // the text goes into the page as text, not as markup\n" +
                        "                csv = $('<div/>').text(csv).html();\n" +
                        "                \n" +
                        "                // if a csv div is already open, delete it\n" +
                        "                close_alert();\n" +
                        "                \n" +
                        "                // open a div with a download link\n" +
                        "                $('#export_buttons').append('<div class=\"csv-data alert\" id=\"export-alert\"><button type=\"button\" class=\"close\" onClick=\"close_alert()\">&times;</button><p>Your CSV data is below, please select all (Command+a or Ctrl+a) and you can copy the selection for use in another editor (Command+c or Ctrl+c).<form enctype=\"multipart/form-data\" method=\"post\" action=\"/csv.php\"></p><textarea class=\"form\" name=\"csv\" style=\"width:100%; height:200px\">'+csv+'</textarea></form></div>');\n" +
                        "                \n" +
                        "                $('#csv-body').html('<p>Your CSV data is below, please select all (Command+a or Ctrl+a) and you can copy the selection for use in another editor (Command+c or Ctrl+c).<form enctype=\"multipart/form-data\" method=\"post\" action=\"/csv.php\"></p><textarea class=\"form\" name=\"csv\" style=\"width:100%; height:200px\">'+csv+'</textarea></form>');\n" +
                        "                //$('#myModal').modal();\n" +
                        "            }\n" +
                        "            \n" +
                        "            // each cell as text, quoted, its quotes doubled\n" +
                        "            function csv_row(row) {\n" +
                        "                return $.map(row, function(cell) { return '\"' + strip_tags(cell).replace(/\"/g, '\"\"') + '\"'; }).join(',');\n" +
                        "            }\n" +
                        "            \n" +
                        "            function strip_tags(html) {\n" +
                        "                var tmp = document.createElement(\"div\");\n" +
                        "                tmp.innerHTML = html;\n" +
                        "                return tmp.textContent||tmp.innerText;\n" +
                        "            }\n" +
                        "            \n" +
                        "            function close_alert() {\n" +
                        "                if($('.csv-data').length) $('.csv-data').remove();\n" +
                        "            }\n" +
                        "            \n" +
                        "            $(document).ready(function() {\n" +
                        "                              \n" +
                        "                              $('#ie-warn').hide();\n" +
                        " setTimeout(parse_stuff, 3);\n" +
                        "                 });\n" +
                        "            \n" +
                        "            \n" +
                        "            var oTable;\n\n" +
                        "function setup_message_table() {\n" +
                        "            var asInitVals = new Array();\n" +
                        "            \n" +
                        "            \n" +
                        "            oTable = $('#example').dataTable({\n" +
                        "                                                 \"aaSorting\": [[ 2, \"desc\" ]],\n" +
                        "                                                 \"iDisplayLength\": 50,\n" +
                        "                                                 \"aLengthMenu\": [\n" +
                        "                                                                 [10, 25, 50, 100, 1000, -1],\n" +
                        "                                                                 [10, 25, 50, 100, 1000, \"All\"]\n" +
                        "                                                                 ],\n" +
                        "                                                 \"aoColumnDefs\": [\n" +
                        "                                                                  { \"sWidth\": \"150px\", \"aTargets\": [ 2 ] }\n" +
                        "                                                                  ],\n" +
                        "                                                 \"aaData\": [\n ");
    }

    /**
     * Appends one message as a JavaScript array literal of four cells, in the order of the column
     * titles written by writeAfterMessages: other party, sent or received, date, contents.
     * setup_message_table sorts this table descending by the date cell and shows 50 rows per page,
     * with -1 in its length menu meaning all rows.
     */
    public static void writeMessageEntry(BufferedWriter _htmlWriter, PDB.RecoveredMessage recoveredMessage,
                                         DateFormat df, ResourceBundle RB, Date curDate,
                                         boolean isFirst, String otherParty, boolean isTrial, boolean useEncodeUriComponent) throws IOException {

        // A comma goes before every row but the first, so isFirst must be true only for the first
        // message after writePageStart.
        if (isFirst) {
            _htmlWriter.write("[");
        }
        else {
            _htmlWriter.write(",[");
        }

        _htmlWriter.write("\"");
        // HTML-escaped first so the name shows as text, then Java-escaped so quotes, backslashes
        // and non-ASCII characters stay valid inside the double-quoted JavaScript string.
        _htmlWriter.write(StringEscapeUtils.escapeJava(StringEscapeUtils.escapeHtml4(otherParty)));
        // The closing quote and comma end this cell; every cell but the last is followed by a
        // comma.
        _htmlWriter.write("\",");

        _htmlWriter.write("\"");
        // The label comes from the resource bundle and is written without escaping, so those
        // bundle values must not contain a double quote or backslash.
        _htmlWriter.write(recoveredMessage.incoming ? RB.getString("RECOVER_DELETED_RECV")
                : RB.getString("RECOVER_DELETED_SENT"));
        _htmlWriter.write("\",");

        // An implausible date is replaced by curDate, which also changes the date stored in the
        // caller's recoveredMessage.
        if (PDB.isAbsurdDate(recoveredMessage.date)) {
            recoveredMessage.date = curDate;
        }
        // %1$ts writes seconds since the epoch, so a date 1,000,000,000 seconds after it gives
        // "(1000000000)". The span's class colors this white, leaving the formatted date below as
        // the readable text. The escaped quotes reach the output as \" inside the JavaScript
        // string.
        _htmlWriter.write(String.format("\"<span class=\\\"dateSec\\\">(%1$ts)</span><br/>", recoveredMessage.date));
        // Same double escaping as the other party, applied to the date in the caller's DateFormat.
        // Only the epoch seconds before it have a fixed format.
        _htmlWriter.write(StringEscapeUtils.escapeJava(StringEscapeUtils.escapeHtml4(df.format(recoveredMessage.date))));
        _htmlWriter.write("\",");

        // Trial rows keep only the first five characters, and Math.min covers shorter messages:
        // "Hello world" gives "Hello" and "Hi" stays "Hi". The appended link markup is inside the
        // escapeJava call, so its quotes are escaped too.
        if (isTrial) {
            int shortEnd = Math.min(recoveredMessage.message.length(), 5);
            String start = recoveredMessage.message.substring(0,shortEnd);
            _htmlWriter.write("\"");
            _htmlWriter.write(StringEscapeUtils.escapeJava(StringEscapeUtils.escapeHtml4(start) + 
                    " ... To see the rest of this message, <a href=\"http://vendor-tools.example/purchase.html?src=recover\" target=\"_blank\">upgrade to the full version of Decipher TextMessage.<a/>"));
            _htmlWriter.write("\"");
        } else { // full version
            // Here the cell is a decodeURIComponent(...) call instead of a string literal; it is
            // evaluated when the script builds the array, and the message gets no escapeJava. When
            // the flag is false, a shortened message is written even in the full version.
            if (useEncodeUriComponent) {
                // the message is URI-encoded here and decoded again in the page
                _htmlWriter.write("decodeURIComponent(");
                _htmlWriter.write("\"");
                // HTML-escaped before encoding, so markup in the message still shows as text once
                // the browser decodes it.
                _htmlWriter.write(Util.encodeURIComponent(StringEscapeUtils.escapeHtml4(recoveredMessage.message)));
                _htmlWriter.write("\"");
                _htmlWriter.write(")");
            }
            else { // device not activated
                // Same five-character cut as in trial mode, but the link leads to device
                // activation instead of purchase.
                int shortEnd = Math.min(recoveredMessage.message.length(), 5);
                String start = recoveredMessage.message.substring(0,shortEnd);
                _htmlWriter.write("\"");
                // Escaped as a whole, like the trial cell, so the link's quotes survive inside the
                // JavaScript string.
                _htmlWriter.write(StringEscapeUtils.escapeJava(StringEscapeUtils.escapeHtml4(start) +
                " ... To see the rest of this message, <a href=\"https://vendor-tools.example/support/knowledge-base/activated-devices/\" target=\"_blank\">activate this device in Decipher TextMessage.<a/>"));
                _htmlWriter.write("\"");
            }
        }
        // Closes the row; the aaData array itself stays open for the next row or for
        // writeAfterMessages.
        _htmlWriter.write("]");
    }

    /**
     * Must be called exactly once, after the last message row. An empty message list is fine,
     * since the array then closes as [].
     */
    public static void writeAfterMessages(BufferedWriter _htmlWriter) throws IOException {
        // Closes the message aaData array and lists the four column titles in cell order. It then
        // ends the message table's setup function and starts setup_fragment_table, leaving its
        // aaData array open for writeFragment rows. The fragment table gets the same page-length
        // menu, with -1 shown as "All", but no sort or width settings, so DataTables' defaults
        // apply there.
        _htmlWriter.write(
                "],\n" +
                "                                                 \"aoColumns\": [\n" +
                "                                                               { \"sTitle\": \"Other Party\" },\n" +
                "                                                               { \"sTitle\": \"Sent/Received\" },\n" +
                "                                                               { \"sTitle\": \"Date\" },\n" +
                "                                                               { \"sTitle\": \"Contents\"}\n" +
                "                                                               ]\n" +
                "                                                 });\n" +
                "            \n" +
                "\n" +
                "            }\n" +
                "            \n" +
                "            function setup_fragment_table() {\n" +
                "                $('#fragments').dataTable( { \"aLengthMenu\": [\n" +
                "                                                                 [10, 25, 50, 100, 1000, -1],\n" +
                "                                                                 [10, 25, 50, 100, 1000, \"All\"]\n" +
                "                                                                 ],\n" +
                " \"aaData\": [");
    }

    /**
     * Appends one fragment as a one-cell row. Unlike message contents, the full text is always
     * written, in trial mode too. isFirst follows the same rule as for messages, but counts from
     * writeAfterMessages.
     */
    public static void writeFragment(BufferedWriter _htmlWriter, PDB.RecoveredMessage fragment,
                                     boolean isFirst) throws IOException {
        if (isFirst) {
            _htmlWriter.write("[");
        }
        else {
            _htmlWriter.write(",[");
        }

        // No escapeJava is applied here; the encoded text sits in a string literal passed to
        // decodeURIComponent, so it must contain no double quote or backslash.
        _htmlWriter.write("decodeURIComponent(");
        _htmlWriter.write("\"");
        // HTML-escaped before encoding, as for full messages, so decoded fragments display as text
        // rather than markup.
        _htmlWriter.write(Util.encodeURIComponent(StringEscapeUtils.escapeHtml4(fragment.message)));
        _htmlWriter.write("\"");
        _htmlWriter.write(")");
        _htmlWriter.write("]");
    }

    /**
     * Completes the page and must be the last write; with no fragments the array still closes as
     * [].
     */
    public static void writeAfterFragments(BufferedWriter _htmlWriter) throws IOException {
        // parse_stuff, run just after load, binds Export Search Results to table2csv in visible
        // mode and Export All in full mode on the #example table. It then builds each table and
        // swaps that table's loading panel for it. The body holds the export buttons and both
        // links whose upgrade and activate classes the CSS from writePageStart may hide. It also
        // holds the warning div hidden on load and the empty #example and #fragments tables that
        // the setup functions fill from aaData. Bootstrap's script loads after the body.
        _htmlWriter.write(
"],\n" +
                "                                          \"aoColumns\": [ { \"sTitle\": \"Other Party\" } ]\n" +
                "                                          });\n" +
                "                \n" +
                "            }\n" +
                "            \n" +
                "            \n" +
                "            function parse_stuff(){ \n" +
                "                           \n" +
                "                           // bind buttons\n" +
                "                           // export only what is visible right now (filters & paginationapplied)\n" +
                "                           $('#export_visible').click(function(event) {\n" +
                "                                                      event.preventDefault();\n" +
                "                                                      table2csv(oTable, 'visible', '#example');\n" +
                "                                                      });\n" +
                "                           \n" +
                "                           // export all table data\n" +
                "                           $('#export_all').click(function(event) {\n" +
                "                                                  event.preventDefault();\n" +
                "                                                  table2csv(oTable, 'full', '#example');\n" +
                "                                                  });\n" +
                "                           \n" +
                "                           setup_message_table();\n" +
                "                           \n" +
                "                           $('.start-hidden-messages').show();\n" +
                "                           $('.loading-messages').hide();\n" +
                "                           \n" +
                "                           setup_fragment_table();\n" +
                "                           \n" +
                "\n" +
                "                           \n" +
                "                           $('.start-hidden-fragments').show();\n" +
                "                           $('.loading-fragments').hide();\n" +
                "                           }\n" +
                "            \n" +
                "            \n" +
                "            </script>\n" +
                "    </head>\n" +
                "    <body>\n" +
                "        <div class=\"container\">\n" +
                "            \n" +
                "            \n" +
                "            <div id=\"export_buttons\">\n" +
                "                \n" +
                "                <h1>Decipher TextMessage Recover!</h1>\n" +
                "                <br/>\n" +
                "                \n" +
                "               \n" +
                "                \n" +
                "                <div>\n" +
                "                    <img src=\"http://cdn.vendor-tools.example/messages_recovery_icon.png\" class=\"pull-left\" style=\"margin-right:5px\">\n" +
                "                        <ol style=\"color:#0099FF;list-style-position:inside;\"><h4>\n" +
                "                            <li>(Optional) Search for the contact or message text that you're interested in finding.</li>\n" +
                "                            <li>Press \"Export Search Results\" or \"Export All\" to get your messages as copyable text.</li>\n" +
                "                            <li>Select your text and copy it for pasting into the editor of your choice!</li>\n" +
                "                        </h4></ol>\n" +
                "                        <!--</h4>-->\n" +
                "                        </div>\n" +
                "                \n" +
                "                <p><span style=\"color:#e34f22;\"><strong>Please note:</strong></span> When you delete a text message on your iPhone, the message is just marked as deleted.  At some point in the future, the space for those deleted messages is reused or discarded. Below is a list of messages found in the scratch space of the backups for the currently selected phone. If your message isn't listed below, make sure to also try pressing <b>NEXT</b> at the bottom of the list to see more entries.</p>" +
                "<p><span style=\"color:#e34f22;\"><strong>Having trouble?</strong></span> Email us at <a href=\"http://vendor-tools.example/support.html\">info@vendor-mail.example!</a> You can also try the old recovery interface by checking \"Use Old Recovery Window\" in the Decipher TextMessage preferences.</p>" +
                "<p>If your browser can support emoji, you can see this thumbs up: &#128077;!</p>\n" +
                "                \n" +
                "                <!--<p>NOTE: Your iPhone backups must be in the iTunes backup folder for Decipher TextMessage to successfully search for deleted texts.  If you have moved them, please move them back.</p>-->\n" +
                "                \n" +
                "                \n" +
                "                <br/><br/>\n" +
                "                \n" +
                "                <div class=\"text-left\">\n" +
                "                    <button id=\"export_visible\" class=\"btn btn-inverse\">Export Search Results</button>\n" +
                "                    \n" +
                "                    <button id=\"export_all\" class=\"btn btn-inverse\">Export All</button>\n" +
                "                    \n" +
                "                    <a href=\"http://vendor-tools.example/purchase.html?src=recover\" id=\"upgrade\" class=\"upgrade btn btn-success\">See Full Message Text</a>\n" +
                " <a href=\"https://vendor-tools.example/support/knowledge-base/activated-devices/\" id=\"activate\" class=\"activate btn btn-success\">See Full Message Text</a>\n" +
                "                    <br/><br/>\n" +
                "                </div>\n" +
                "                \n" +
                "            </div>\n" +
                "            \n" +
                "            <div>\n" +
                "                <div class=\"alert alert-error\" id=\"ie-warn\">\n" +
                "                    <b>Internet Explorer users:</b> If you see a bar at the top or bottom of this window about ActiveX, please click it and select \"Allow Blocked Content\" to enable search and paging through your recovered messages! (If the warning bar disappears before you can click it, press Ctrl+R or F5 to refresh the page.)\n" +
                "                </div>\n" +
                "                \n" +
                "                \n" +
                "                <div class=\"hero-unit loading-messages\">\n" +
                "                    <h1>Please Wait</h1>\n" +
                "                    <p>Loading and formatting recovered text messages...</p><p>Problems? <a href=\"http://vendor-tools.example/support.html\" target=\"_blank\">Email us at info@vendor-mail.example!</a></p>\n" +
                "                    <div class=\"progress progress-striped active\">\n" +
                "                        <div class=\"bar\" style=\"width: 100%;\"></div>\n" +
                "                    </div>\n" +
                "                </div>\n" +
                "                \n" +
                "                <table cellpadding=\"0\" cellspacing=\"0\" border=\"0\" id=\"example\" class=\"display start-hidden-messages\" style=\"width:100%\"></table>\n" +
                "            </div>\n" +
                "            \n" +
                "            \n" +
                "            <div>\n" +
                "                <br/><br/>\n" +
                "                <hr/>\n" +
                "                <h3>Message Fragments</h3>\n" +
                "                <p>Sometimes after you delete a message, the entire message isn't recoverable. However, we are able to recover some text that is associated with your deleted messages. Below is the collection of these \"message fragments.\" We recommend scrolling through, or using the search box, to look through these messages.</p>\n" +
                "                \n" +
                "                <div class=\"hero-unit loading-fragments\">\n" +
                "                    <h1>Please Wait</h1>\n" +
                "                    <p>Loading and formatting recovered text fragments...</p><p>Problems? <a href=\"http://vendor-tools.example/support.html\" target=\"_blank\">Email us!</a></p>\n" +
                "                    <div class=\"progress progress-striped active\">\n" +
                "                        <div class=\"bar\" style=\"width: 100%;\"></div>\n" +
                "                    </div>\n" +
                "                </div>\n" +
                "                \n" +
                "                <table cellpadding=\"0\" cellspacing=\"0\" border=\"0\" id=\"fragments\" class=\"display start-hidden-fragments\" style=\"width:100%\">\n" +
                "                    \n" +
                "                </table>\n" +
                "            </div>\n" +
                "        </div>\n" +
                "    <br/><br/></body> <script type=\"text/javascript\" charset=\"utf8\" src=\"http://netdna.bootstrapcdn.com/twitter-bootstrap/2.3.2/js/bootstrap.min.js\"></script>\n" +
                "</html>"
                );
    }
}
