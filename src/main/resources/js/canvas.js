// Shows as text what the embedded canvas holds: the project, the loaded board and the user's boards.
(function () {
	var canvas = window.canvasData || {};
	var jira = canvas.jira || {};
	var lines = [];
	if (canvas.projectName) {
		lines.push('Project: ' + canvas.projectName);
	}
	if (jira.loadedBoard && jira.loadedBoard.name) {
		lines.push('Board: ' + jira.loadedBoard.name);
	}
	var boards = (jira.boards || []).map(function (board) {
		return board.name;
	});
	lines.push('Boards: ' + boards.join(', '));
	document.getElementById('canvas').textContent = lines.join('\n');
})();
