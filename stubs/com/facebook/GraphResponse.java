// Stand-in for the Facebook SDK's GraphResponse: the answer to a graph request; the answering
// JSON object itself is handed to the callback beside it.
package com.facebook;

public class GraphResponse {
}
