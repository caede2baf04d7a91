// Stand-in for the server that the runtime bundle ships (it commands other machines): listens on
// port 9630 and answers every request with a small JSON page. It exits when the app that started it
// closes its standard input, so that no stand-in outlives the app.
const http = require('http');

const server = http.createServer((req, res) => {
  res.writeHead(200, { 'content-type': 'application/json' });
  res.end(JSON.stringify({ server: 'fendeto stand-in', method: req.method, path: req.url }));
});
server.listen(9630, () => console.log('server stand-in: listening on 9630'));
process.stdin.on('end', () => process.exit(0));
process.stdin.resume();
